/*
 * Drives each method of the JavaScript bridge that MainActivity gives its page, and checks the
 * answer: either the javascript: URL the WebView loads back or the Intent the activity starts.
 * Every test starts from a fresh launch with fine location granted. It gets the bridge through
 * MainActivityTest.bridge, which first marks the loaded page as started. Answers are read after
 * the main looper has run, and started screens are answered with receiveResult. Google Pay
 * readiness is static in NCPGooglePay, so it is cleared after each test.
 */
package com.sydavan.kfctaiwanapps;

import static com.sydavan.kfctaiwanapps.MainActivityTest.START_PAGE;
import static com.sydavan.kfctaiwanapps.MainActivityTest.launch;
import static com.sydavan.kfctaiwanapps.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import tw.com.nccc.ncpayment.api.NCPGooglePay;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	MainActivity activity;
	WebView web;
	MainActivity.JsObject bridge;

	@Before
	public void launchWithLocation() {
		// Granted before launch so that the activity asks for no location permission at start, as
		// MainActivityTest shows for a launch with this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = launch();
		web = page(activity);
		bridge = MainActivityTest.bridge(activity);
	}

	@After
	public void googlePayNotReady() {
		NCPGooglePay.setReadyToPay(false);
	}

	/**
	 * Runs every task queued on the main looper, then gives the last URL the page loaded;
	 * START_PAGE back means the call loaded nothing.
	 */
	private String idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Registers LINE under its package name with the given versionCode; a second call for the same
	 * package replaces the first, which lets one test step the version up.
	 */
	private void installLine(int versionCode) {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		line.versionCode = versionCode;
		shadowOf(activity.getPackageManager()).installPackage(line);
	}

	@Test
	public void linePayButtonShowsFromLineVersion230() {
		// LINE absent, then at 229, loads nothing; from 230 the page is told to show the button.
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

		// Once a page on another host has started, the same two calls start nothing, so both act
		// only while the shop's page is the one started.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.other.example/", null);
		bridge.OpenBrowser("https://www.other.example/Win");
		bridge.CheckLocation();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void googleSignInSendsChosenAccountsTokenToPage() throws Exception {
		bridge.GoogleSignin();
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertEquals(START_PAGE, idle());

		bridge.GoogleSignin();
		signIn = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "amy@example.com"));
		// GoogleAuthUtil gives the same token for the same account and scope, so the test can
		// compute what the page should receive; the load is awaited rather than just idled because
		// it follows the token lookup.
		String token = GoogleAuthUtil.getToken(activity, "amy@example.com", "oauth2:profile email");
		assertEquals("javascript:GP_InitLoginStatus_Android('" + token + "');", MainActivityTest.awaitLoad(web, START_PAGE));
	}

	@Test
	public void googlePayButtonShowsOnlyWhenReady() {
		// Not ready leaves the page alone; this button script has no trailing semicolon, unlike
		// the LINE one, and the URL is compared exactly.
		bridge.CheckGooglePay();
		assertEquals(START_PAGE, idle());
		NCPGooglePay.setReadyToPay(true);
		bridge.CheckGooglePay();
		assertEquals("javascript:ShowGooglePayButton()", idle());
	}

	/**
	 * Starts a payment of 120, checks that the sheet got the price as the string "120" and the
	 * currency TWD, answers with the given code and Intent, and returns the JSON the page
	 * received.
	 */
	private JSONObject pay(int resultCode, Intent result) throws Exception {
		bridge.StartGooglePay(120);
		IntentForResult sheet = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("120", sheet.intent.getStringExtra(NCPGooglePay.EXTRA_TOTAL_PRICE));
		assertEquals("TWD", sheet.intent.getStringExtra(NCPGooglePay.EXTRA_CURRENCY_CODE));
		shadowOf(activity).receiveResult(sheet.intent, resultCode, result);
		return result(idle());
	}

	/**
	 * Cuts the call wrapper off both ends: javascript:AppGooglePayResult({"Status":"1"}) gives
	 * {"Status":"1"}; the prefix is asserted first, so any other URL fails here and not as a JSON
	 * error.
	 */
	private static JSONObject result(String url) throws Exception {
		String prefix = "javascript:AppGooglePayResult(";
		assertEquals(prefix, url.substring(0, prefix.length()));
		return new JSONObject(url.substring(prefix.length(), url.length() - 1));
	}

	@Test
	public void googlePayResultReachesPage() throws Exception {
		NCPGooglePay.setReadyToPay(true);
		bridge.CheckGooglePay();
		String tokenization = "{\"type\":\"PAYMENT_GATEWAY\",\"token\":\"tok-120\"}";
		JSONObject ok = pay(Activity.RESULT_OK, new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA,
				"{\"paymentMethodData\":{\"tokenizationData\":" + tokenization + "}}"));
		assertEquals("1", ok.getString("Status"));
		assertEquals("9108", ok.getString("ResultCode"));
		// Token is the tokenizationData object from the payment data, passed on as JSON and not as
		// a quoted string.
		assertEquals(new JSONObject(tokenization).toString(), ok.getJSONObject("Token").toString());

		JSONObject cancel = pay(Activity.RESULT_CANCELED, null);
		assertEquals("2", cancel.getString("Status"));
		assertEquals("9106", cancel.getString("ResultCode"));

		JSONObject error = pay(AutoResolveHelper.RESULT_ERROR,
				new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS_MESSAGE, "Card declined."));
		assertEquals("0", error.getString("Status"));
		assertEquals("9107", error.getString("ResultCode"));
		assertEquals("Card declined.", error.getString("Message"));

		// A zero amount is answered with no sheet result fed back: Status 0, code 9101.
		bridge.StartGooglePay(0);
		JSONObject amount = result(idle());
		assertEquals("0", amount.getString("Status"));
		assertEquals("9101", amount.getString("ResultCode"));
	}
}
