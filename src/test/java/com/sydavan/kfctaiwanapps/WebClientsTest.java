/*
 * Calls the WebViewClient and WebChromeClient that MainActivity sets on its page, taking them from
 * the WebView's shadow, and checks what follows. The cases are popup windows in the alMobileWeb
 * container, payment links handed to other apps, alerts shown as toasts, geolocation answers and
 * file chooser results. Effects are read back through Robolectric shadows and through callbacks
 * the tests pass in.
 */
package com.sydavan.kfctaiwanapps;

import static com.sydavan.kfctaiwanapps.MainActivityTest.launch;
import static com.sydavan.kfctaiwanapps.MainActivityTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
	@Test
	public void popupWindowOpensOverPageAndCloses() {
		MainActivity activity = launch();
		WebView web = page(activity);
		ViewGroup container = activity.findViewById(R.id.alMobileWeb);
		WebView.WebViewTransport transport = web.new WebViewTransport();
		// The client is to put the popup into this transport; the Message is bound to a
		// main-looper handler, so idling runs whatever is posted.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

		shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
		shadowOf(Looper.getMainLooper()).idle();
		WebView popup = transport.getWebView();
		// The popup is added above the page as the container's second child.
		assertEquals(2, container.getChildCount());
		assertSame(popup, container.getChildAt(1));

		// Closing removes the popup, leaves the page as the only child and destroys the popup
		// WebView.
		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, container.getChildCount());
		assertSame(web, container.getChildAt(0));
		assertTrue(shadowOf(popup).wasDestroyCalled());
	}

	@Test
	public void paymentAppLinksLeaveTheAppGooglePayLoadsInPageOthersInPlace() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = launch();
		WebView web = page(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// LINE Pay, PX Pay and intent: links are taken over and handed to another app as
		// ACTION_VIEW with the URL unchanged, while the page keeps START_PAGE.
		for (String url : new String[] { "https://web-pay.line.me/pay?id=1", "https://www.pxpayplus.com/pay?id=1",
				"intent://pay#Intent;scheme=wallet;end" }) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		assertEquals(MainActivityTest.START_PAGE, shadowOf(web).getLastLoadedUrl());

		// A WebView other than the page, as a popup would be: a Google Pay URL asked for there is
		// loaded in the page, and a shop URL stays in the WebView that asked.
		WebView other = new WebView(activity);
		client.shouldOverrideUrlLoading(other, "https://pay.google.com/gp/p/ui/pay");
		assertEquals("https://pay.google.com/gp/p/ui/pay", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(other, "https://www.shop.example/Menu");
		assertEquals("https://www.shop.example/Menu", shadowOf(other).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// From here Robolectric throws ActivityNotFoundException for an Intent nothing can handle;
		// jkos: has no handler, so this checks that the missing app raises nothing and the link
		// still counts as handled.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "jkos://pay?id=1"));
	}

	@Test
	public void alertBecomesToastAndIsConfirmedAndGeolocationIsGrantedToTheShopOnly() {
		WebView web = page(launch());
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		boolean[] confirmed = { false };
		// Records the value the alert was finished with; true means confirmed.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(chrome.onJsAlert(web, "https://www.shop.example/", "Order sent", result));
		assertEquals("Order sent", ShadowToast.getTextOfLatestToast());
		assertTrue(confirmed[0]);

		boolean[] allowed = { false };
		// Geolocation is allowed for the shop's origin and refused for another host.
		chrome.onGeolocationPermissionsShowPrompt("https://www.shop.example", (origin, allow, retain) -> allowed[0] = allow);
		assertTrue(allowed[0]);
		chrome.onGeolocationPermissionsShowPrompt("https://www.other.example", (origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
	}

	@Test
	public void fileChooserGivesPageOneFileSeveralOrNull() {
		MainActivity activity = launch();
		WebView web = page(activity);
		Uri photo = Uri.parse("content://media/1"), other = Uri.parse("content://media/2");
		Intent clip = new Intent();
		clip.setClipData(new ClipData("files", new String[] { "image/*" }, new ClipData.Item(photo)));
		clip.getClipData().addItem(new ClipData.Item(other));

		// A single pick comes in the Intent's data and several come in its ClipData, in order; a
		// cancel gives null.
		assertArrayEquals(new Uri[] { photo }, choose(activity, web, Activity.RESULT_OK, new Intent().setData(photo)));
		assertArrayEquals(new Uri[] { photo, other }, choose(activity, web, Activity.RESULT_OK, clip));
		assertNull(choose(activity, web, Activity.RESULT_CANCELED, null));
	}

	/**
	 * Opens the chooser, checks that it wraps an ACTION_GET_CONTENT Intent, answers with the given
	 * result, and returns what the page's callback got. chosen starts as {Uri.EMPTY}, so a
	 * callback that is never called fails both the array check and the null check.
	 */
	private static Uri[] choose(MainActivity activity, WebView web, int resultCode, Intent data) {
		Uri[][] chosen = { { Uri.EMPTY } };
		ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser, resultCode, data);
		return chosen[0];
	}
}
