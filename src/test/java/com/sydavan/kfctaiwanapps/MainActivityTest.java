package com.sydavan.kfctaiwanapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String START_PAGE = "https://www.shop.example/";

	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MainActivity launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static WebView page(MainActivity activity) {
		return activity.findViewById(R.id.wvMobileWeb);
	}

	@Test
	public void launcherOpensStartPageWithBridgeAndAsksForLocation() {
		MainActivity activity = launch();
		WebView web = page(activity);
		assertEquals(START_PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getUserAgentString().endsWith(" KFCAPP"));
		assertTrue(shadowOf(web).getJavascriptInterface("jsobject") instanceof MainActivity.JsObject);
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertNull(shadowOf(launch()).getLastRequestedPermission());
	}
}
