/*
 * Checks MainActivity from the outside: what its WebView loads at launch and for deep links, the
 * version check it posts, and how it handles keys. Its static helpers are shared with BridgeTest
 * and WebClientsTest. start and its wrappers build a fully set-up activity, page finds the
 * WebView, bridge hands out the page's JavaScript object, and awaitLoad waits for work that ends
 * off the main thread. Results are read through Robolectric shadows, mostly the last URL the
 * WebView was asked to load, since no page is really fetched.
 */
package com.sydavan.kfctaiwanapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String START_PAGE = "https://www.shop.example/";
	static final String APP_LINK = "kfcapp://tw.com.kfcclub.www?url=";

	/**
	 * setup() takes the activity through create, start, postCreate, resume and visible, so
	 * whatever it does on start has happened when this returns.
	 */
	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MainActivity launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static MainActivity deepLink(String url) {
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK + url)));
	}

	/** Runs the main looper until the page's WebView has loaded something new, or ten seconds have passed. */
	static String awaitLoad(WebView web, String before) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds; sleeping lets other threads progress,
		// and idling runs what they post back. On time-out the unchanged URL is returned, so the
		// caller's assertEquals reports the failure.
		for (int i = 0; i < 200 && before.equals(shadowOf(web).getLastLoadedUrl()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The versionCode in the manifest. */
	static String versionCode(MainActivity activity) throws Exception {
		return String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
	}

	static WebView page(MainActivity activity) {
		return activity.findViewById(R.id.wvMobileWeb);
	}

	/** The object that the page reaches as jsobject, once the page that the WebView loaded last has started. */
	static MainActivity.JsObject bridge(MainActivity activity) {
		WebView web = page(activity);
		// Robolectric's WebView fetches nothing and starts no page by itself, so the start is sent
		// by hand before the object registered as jsobject is fetched.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		return (MainActivity.JsObject) shadowOf(web).getJavascriptInterface("jsobject");
	}

	@Test
	public void launcherOpensStartPageWithBridgeAndAsksForLocation() {
		MainActivity activity = launch();
		WebView web = page(activity);
		assertEquals(START_PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getUserAgentString().endsWith(" KFCAPP"));
		assertNotNull(bridge(activity));
		// Coarse and fine location are asked for together, coarse first.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With fine location already granted, a new launch asks for nothing.
		assertNull(shadowOf(launch()).getLastRequestedPermission());
	}

	@Test
	public void deepLinkLoadsAppUrlsRelaunchesPaymentReturnsAndRejectsOtherHosts() {
		String linePay = "https://www.shop.example/LinePay_Confirm&transactionId=7";
		// A LINE Pay return without opend=ok loads nothing; the activity starts itself again with
		// &opend=ok appended to the whole link.
		MainActivity relaunching = deepLink(linePay);
		assertNull(shadowOf(page(relaunching)).getLastLoadedUrl());
		Intent relaunch = shadowOf(relaunching).getNextStartedActivity();
		assertEquals(APP_LINK + linePay + "&opend=ok", relaunch.getDataString());
		assertEquals(MainActivity.class.getName(),
				relaunching.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);

		// With opend=ok present the link is loaded with its first & turned into ?:
		// LinePay_Confirm&transactionId=7&opend=ok becomes
		// LinePay_Confirm?transactionId=7&opend=ok.
		assertEquals("https://www.shop.example/LinePay_Confirm?transactionId=7&opend=ok",
				shadowOf(page(deepLink(linePay + "&opend=ok"))).getLastLoadedUrl());
		assertEquals("https://www.shop.example/Order/Cart?TransactionId=7&opend=ok",
				shadowOf(page(deepLink("https://www.shop.example/Order/Cart&TransactionId=7&opend=ok"))).getLastLoadedUrl());
		// The value of TradeResultMsg is emptied, and the other parameters stay.
		assertEquals("https://www.shop.example/Order/Result?TradeResultMsg=&id=3",
				shadowOf(page(deepLink("https://www.shop.example/Order/Result?TradeResultMsg=paid&id=3"))).getLastLoadedUrl());
		// Another host, or a link with no url parameter, falls back to START_PAGE.
		assertEquals(START_PAGE, shadowOf(page(deepLink("https://www.other.example/Order/Cart"))).getLastLoadedUrl());
		assertEquals(START_PAGE, shadowOf(page(start(new Intent(Intent.ACTION_VIEW, Uri.parse("kfcapp://tw.com.kfcclub.www")))))
				.getLastLoadedUrl());
	}

	@Test
	public void versionCheckPostsVersionAndLoadsInfoOrStartPage() throws Exception {
		// Carries request bodies from the server's thread to the test, with room for the two
		// checks made here.
		BlockingQueue<String> bodies = new ArrayBlockingQueue<>(2);
		// An array so that the handler lambda sees the answer change between the two checks.
		String[] doUpdate = { "1" };
		// Port 0 takes any free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/GetAPPVersion", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = ("{\"DoUpdate\":\"" + doUpdate[0] + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			MainActivity activity = launch();
			WebView web = page(activity);
			String version = versionCode(activity);
			activity.sKFCOOSAPI = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";

			activity.DoCheckVersionAPI("MobileWebStart");
			// poll gives null after ten seconds without a request, and the test then fails here.
			JSONObject body = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
			assertEquals("android", body.getString("APPType"));
			assertEquals(version, body.getString("APPVersion"));
			// DoUpdate "1" loads the Info page with the type and version as query parameters.
			assertEquals(START_PAGE + "KFCAPP/Info?APPType=android&APPVersion=" + version, awaitLoad(web, START_PAGE));

			doUpdate[0] = "0";
			activity.DoCheckVersionAPI("MobileWebStart");
			// DoUpdate "0" goes back to START_PAGE; waiting from the Info URL means the wait ends
			// on that change.
			assertEquals(START_PAGE, awaitLoad(web, shadowOf(web).getLastLoadedUrl()));
		} finally {
			// Stops at once, even after a failed assertion, so the port and the server thread are
			// released.
			server.stop(0);
		}
	}

	@Test
	public void versionTypeFourLoadsAppUrlAndBridgeReportsVersionForTypeFourOnly() throws Exception {
		MainActivity unreported = launch();
		// After an ordinary launch, androidGetAPPVersion loads nothing.
		bridge(unreported).androidGetAPPVersion();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(START_PAGE, shadowOf(page(unreported)).getLastLoadedUrl());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Set on the created but not yet set-up activity, so it is in place before onCreate runs;
		// type 4 then makes the first load the APPUrl page.
		controller.get().sCheckVersionType = "4";
		MainActivity activity = controller.setup().get();
		WebView web = page(activity);
		String version = versionCode(activity);
		assertEquals(START_PAGE + "KFCAPP/APPUrl?APPType=android&APPVersion=" + version, shadowOf(web).getLastLoadedUrl());
		bridge(activity).androidGetAPPVersion();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:androidGetAPPVersion('" + version + "')", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backRunsHistoryBackOrLeavesHomeFinishesOtherKeysPass() {
		MainActivity activity = launch();
		// Volume up is left unhandled, so onKeyDown returns false.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// With history to go back to, back runs history.back in the page and the activity stays
		// open; home then finishes it.
		shadowOf(page(activity)).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:history.back();", shadowOf(page(activity)).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertTrue(activity.isFinishing());

		MainActivity first = launch();
		// Through dispatchKeyEvent, back with no history loads nothing and finishes the activity.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(START_PAGE, shadowOf(page(first)).getLastLoadedUrl());
		assertTrue(first.isFinishing());
	}
}
