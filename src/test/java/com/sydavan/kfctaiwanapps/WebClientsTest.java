package com.sydavan.kfctaiwanapps;

import static com.sydavan.kfctaiwanapps.MainActivityTest.launch;
import static com.sydavan.kfctaiwanapps.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
	@Test
	public void popupWindowOpensOverPageAndCloses() {
		MainActivity activity = launch();
		WebView web = page(activity);
		ViewGroup container = activity.findViewById(R.id.alMobileWeb);
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

		shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
		shadowOf(Looper.getMainLooper()).idle();
		WebView popup = transport.getWebView();
		assertEquals(2, container.getChildCount());
		assertSame(popup, container.getChildAt(1));

		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, container.getChildCount());
		assertSame(web, container.getChildAt(0));
	}
}
