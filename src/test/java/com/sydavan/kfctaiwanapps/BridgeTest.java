package com.sydavan.kfctaiwanapps;

import static com.sydavan.kfctaiwanapps.MainActivityTest.START_PAGE;
import static com.sydavan.kfctaiwanapps.MainActivityTest.launch;
import static com.sydavan.kfctaiwanapps.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	MainActivity activity;
	WebView web;
	MainActivity.JsObject bridge;

	@Before
	public void launchWithLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = launch();
		web = page(activity);
		bridge = (MainActivity.JsObject) shadowOf(web).getJavascriptInterface("jsobject");
	}

	private String idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web).getLastLoadedUrl();
	}

	private void installLine(int versionCode) {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		line.versionCode = versionCode;
		shadowOf(activity.getPackageManager()).installPackage(line);
	}

	@Test
	public void linePayButtonShowsFromLineVersion230() {
		bridge.CheckLinePay();
		assertEquals(START_PAGE, idle());
		installLine(229);
		bridge.CheckLinePay();
		assertEquals(START_PAGE, idle());
		installLine(230);
		bridge.CheckLinePay();
		assertEquals("javascript:ShowLinePayButton();", idle());
	}

	@Test
	public void openBrowserAndCheckLocationLeaveTheApp() {
		bridge.OpenBrowser("https://www.shop.example/Terms");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://www.shop.example/Terms"), browser.getData());

		bridge.CheckLocation();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
	}
}
