/*
 * Hosts a web storefront in a full-screen WebView and bridges it to native features: Google
 * sign-in, Google Pay through the NCP library, external payment and map apps, file picking and
 * location. onCreate picks the server URLs from sServerType and reads any "url=" deep link into
 * sTransformUrl. MobileWebStart then configures the WebView and loads the home page, the
 * version-check flow or the deep link. Page script calls the JsObject bridge, which acts only
 * while bAppPage says the main page is on the app's own host. Results go back to the page as
 * "javascript:" URLs loaded on the UI thread, and activity results for sign-in, file choosing and
 * payment all arrive in onActivityResult, told apart by request code.
 */
package com.sydavan.kfctaiwanapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.nccc.ncpayment.api.NCPBuyer;
import tw.com.nccc.ncpayment.api.NCPGooglePay;
import tw.com.nccc.ncpayment.api.NCPServerType;
import tw.com.nccc.ncpayment.api.NCPSetup;
import tw.com.nccc.ncpayment.api.NCPStore;
import tw.com.nccc.ncpayment.callback.NCPGooglePayListener;

/**
 * onConnectionFailed only logs; the NCPGooglePayListener side delivers onReadyToPayChecked after
 * CheckGooglePayCanUse asks whether the user can pay.
 */
public class MainActivity extends Activity
			implements GoogleApiClient.OnConnectionFailedListener
    		, NCPGooglePayListener{

	/**
	 * Popup WebView built by onCreateWindow; it is non-null only while a popup is shown, and
	 * CloseWebviewPop clears it.
	 */
	WebView mWebviewPop;
	/**
	 * Container holding the main WebView; onCreateWindow adds popups to it and CloseWebviewPop
	 * removes them.
	 */
	AbsoluteLayout mContainer;
	
	View vMobileWeb;
	WebView oWebView = null;
	/**
	 * Written in onPageStarted on the UI thread and read by JsObject methods, which WebView runs
	 * on its own bridge thread, hence volatile.
	 */
	volatile boolean bAppPage = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where WebView calls must be made.
	 */
	Handler handler = new Handler();
	Context mContext;
	Context lineContext ;
	/**
	 * sServerType selects the URL set in onCreate. sCheckVersionType selects the start flow in
	 * MobileWebStart: "3" calls the version API, "4" opens sAPPUrl with the version, anything else
	 * opens the home URL. The relative paths here become absolute in onCreate.
	 */
	String isWebViewDebug ="y", sServerType = "PD", sCheckVersionType ="1"
		, sAPPUrl = "KFCAPP/APPUrl?APPType=android", sKFCOOSAPI="KFC_OOS_API/api/Index/"
		, sAPPInfoUrl = "KFCAPP/Info?APPType=android", sAPPGoToUrl = "KFCAPP/GoTo?APPType=android";
	
	/**
	 * sBuildVersion holds the package versionCode as text, so 57 becomes "57"; it stays empty if
	 * the package lookup fails.
	 */
	String sMobileWebUrl = "", sBuildVersion ="";
	Date dLastCheckVersionDate = null;
	long lBackMilliSecond = 3000;

	private static final String TAG = "MainActivity";
	/**
	 * Request codes that tell apart the results arriving in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final int REQ_SIGN_IN_REQUIRED = 9002;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * mEmail is the account that RetrieveTokenTask fetches a token for; mAccessToken keeps the
	 * last token handed to the page.
	 */
	String mFullName = "", mEmail = "", mAccessToken = "";
	/**
	 * sTransformUrl is the target taken from a deep link's "url=" query; sOrgTransformUrl keeps
	 * the whole incoming data string, and MobileWebStart tests it for its markers.
	 */
	String sTransformUrl = "", sOrgTransformUrl = "";
	
	NCPStore ncpStore;
	NCPBuyer ncpBuyer;
	NCPGooglePay ncpGooglePay;
	
	/**
	 * Pending file-chooser callbacks; each must receive exactly one value, null when nothing was
	 * picked, or the WebView will not offer the chooser again.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;  
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;  
	/**
	 * Google Pay outcome codes; EndGooglePay maps each one to the Status string sent to the page
	 * and also sends the raw code as ResultCode.
	 */
	private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 9100, GooglePay_AmountError = 9101, GooglePay_Unavailable = 9102
			, GooglePay_ExecCheckError = 9103, GooglePay_ExecPayError = 9104, GooglePay_ExecPayResultError = 9105
			, GooglePay_GooglePayResultCanceled = 9106, GooglePay_GooglePayResultError = 9107, GooglePay_GooglePayResultOK = 9108;

	/**
	 * Amount set by StartGooglePay and read by CallGooglePayAPI as the total price.
	 */
	int TotalAmount = 0;
	
	/**
	 * Substrings tested against every navigation in shouldOverrideUrlLoading; a match on the
	 * external-app markers hands the URL to another app instead of loading it in the WebView.
	 */
	private static final String sGoogle_prefix = "accounts.google.com";
	private static final String sFacebook_prefix = "m.facebook.com";
	private static final String sLinePay = "line://";
	private static final String sLinePay_Web = "web-pay.line.me";
	private static final String sLinePay_RD = "https://line.me/";
	private static final String sICashPay1 ="icpbridge.azurewebsites.net";
	private static final String sICashPay2 ="icashpay.com.tw";
	private static final String sEasyWallet1 ="easycard.com.tw";
	private static final String sPKCard ="www.pkcard.com.tw";
	private static final String sJkosPay = "jkos://";
	private static final String sPXPay1 = "pxpayplus.com";
	private static final String sGoogleMap = "www.google.com/maps/";
	private static final String sGooglePay = "pay.google.com";
	private static final String sLittleK = "chatbot.vendor.example";
	String sPageType="";
	
	/**
	 * Filled by GetDomainName with the home host minus its first label.
	 */
	private static String sDomain = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(sServerType.equals("Doris")){
			sMobileWebUrl = "https://rd.shop.example/tw_d";
			sAPPUrl = sMobileWebUrl + "/" + sAPPUrl;
            sKFCOOSAPI = "https://rd.shop.example/KFC_OOS_API_tw_d/api/Index/" ;
			sAPPInfoUrl = sMobileWebUrl + "/" + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + "/" + sAPPGoToUrl;
		}else if(sServerType.equals("David")){
			sMobileWebUrl = "https://rd.shop.example/tw_david";
			sAPPUrl = sMobileWebUrl + "/" + sAPPUrl;
            sKFCOOSAPI = "https://rd.shop.example/KFC_OOS_API/api/Index/" ;
			sAPPInfoUrl = sMobileWebUrl + "/" + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + "/" + sAPPGoToUrl;
		}else if(sServerType.equals("PD")){
			sMobileWebUrl = "https://www.shop.example/";
			sAPPUrl = sMobileWebUrl + sAPPUrl;
            sKFCOOSAPI = sMobileWebUrl + sKFCOOSAPI ;
			sAPPInfoUrl = sMobileWebUrl + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + sAPPGoToUrl;
			// isWebViewDebug is forced to "n" here unless it was set to "yy".
			if(!isWebViewDebug.equals("yy")){
				isWebViewDebug = "n";
			}
		}else if(sServerType.equals("RD")){
			sMobileWebUrl = "https://rd.shop.example/";
			sAPPUrl = sMobileWebUrl + sAPPUrl;
            sKFCOOSAPI = sMobileWebUrl + sKFCOOSAPI ;
			sAPPInfoUrl = sMobileWebUrl + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + sAPPGoToUrl;
		}else if(sServerType.equals("GCP RD")){
			sMobileWebUrl = "https://gcp-rd.shop.example/";
			sAPPUrl = sMobileWebUrl + sAPPUrl;
            sKFCOOSAPI = sMobileWebUrl + sKFCOOSAPI ;
			sAPPInfoUrl = sMobileWebUrl + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + sAPPGoToUrl;
		}else if(sServerType.equals("RDBeta")){
			sMobileWebUrl = "https://rd.shop.example/tw_beta";
			sAPPUrl = sMobileWebUrl + "/" + sAPPUrl;
            sKFCOOSAPI = "https://rd.shop.example/KFC_OOS_API_tw_d/api/Index/" ;
			sAPPInfoUrl = sMobileWebUrl + "/" + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + "/" + sAPPGoToUrl;
		}else if(sServerType.equals("RDtwC")){
			sMobileWebUrl = "https://rd.shop.example/tw_c";
			sAPPUrl = sMobileWebUrl + "/" + sAPPUrl;
            sKFCOOSAPI = "https://rd.shop.example/KFC_OOS_API_tw_c/api/Index/" ;
			sAPPInfoUrl = sMobileWebUrl + "/" + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + "/" + sAPPGoToUrl;
		}else if(sServerType.equals("RDRevamp")){
			sMobileWebUrl = "https://uat.shop.example/";
			sAPPUrl = sMobileWebUrl + "/" + sAPPUrl;
            sKFCOOSAPI = "https://rd.shop.example/KFC_OOS_API_tw_c/api/Index/" ;
			sAPPInfoUrl = sMobileWebUrl + "/" + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + "/" + sAPPGoToUrl;
		}else if(sServerType.equals("PDRevamp")){
			sMobileWebUrl = "https://revamp.shop.example/";
			sAPPUrl = sMobileWebUrl + "/" + sAPPUrl;
            sKFCOOSAPI = "https://rd.shop.example/KFC_OOS_API_tw_c/api/Index/" ;
			sAPPInfoUrl = sMobileWebUrl + "/" + sAPPInfoUrl;
			sAPPGoToUrl = sMobileWebUrl + "/" + sAPPGoToUrl;
		}
		
		Log.d("sMobileWebUrl", sMobileWebUrl);
		
		PackageManager pm = getPackageManager();
        try {
            // The versionCode is sent to the version API and to the page's androidGetAPPVersion
            // callback.
            sBuildVersion = Integer.toString(pm.getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		
		// Must run before any content view is set; MobileWebStart calls setContentView later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		vMobileWeb = LayoutInflater.from(this).inflate(R.layout.activity_main, null);

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

		// Client shared by signIn, signOut and revokeAccess.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(
				Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null && uri.getQuery() != null) {
				String query = uri.getQuery();
				
				sOrgTransformUrl = getIntent().getDataString();
				
				Log.d("AllURL", query);
				
				if(query.startsWith("url=")){
					sTransformUrl = query.substring(4);
					if(sTransformUrl.toLowerCase().contains("linepay_confirm&")){
						sTransformUrl = sTransformUrl.replace("LinePay_Confirm&", "LinePay_Confirm?");
					}else if(sTransformUrl.toLowerCase().contains("/order/cart&transactionid=")){
						sTransformUrl = sTransformUrl.replace("/Order/Cart&", "/Order/Cart?");
					}
					Log.d("sTransformUrl", sTransformUrl);
				}
			} 
			
		} 
		
		this.MobileWebStart();
	}

	/**
	 * Posts {"APPType":"android","APPVersion":sBuildVersion} to the GetAPPVersion endpoint. A
	 * "DoUpdate" of "1" opens the info page with the version appended. Any other value, including
	 * a missing key that leaves DoUpdate empty, loads the home page unless callfrom is "onResume".
	 * Network errors are only printed, so no page is loaded in that case.
	 */
	public void DoCheckVersionAPI(final String callfrom){
        // Each call creates its own request queue.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = sKFCOOSAPI + "GetAPPVersion";

        JSONObject params = new JSONObject();
        try
        {
            params.put("APPType", "android");
            params.put("APPVersion", sBuildVersion);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        String DoUpdate = "";

                        try {
							DoUpdate = jsonObject.getString("DoUpdate");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

						Log.d("DoCheckVersionAPI", "callfrom:" + callfrom + ", DoUpdate:"+DoUpdate + "," + jsonObject.toString());
                        if (DoUpdate.equals("1")) {
							sAPPInfoUrl = sAPPInfoUrl + "&APPVersion=" + sBuildVersion;
							oWebView.loadUrl(sAPPInfoUrl);
                        }else{
							if(!callfrom.equals("onResume")){
								oWebView.loadUrl(sMobileWebUrl);
							}
                        }
                    }
                }, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
        queue.add(jsonObjectRequest);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

	/**
	 * Runs once from onCreate, after the deep link has been read. It sets the content view,
	 * enables script, DOM storage and popups, asks for location permission, installs the clients
	 * and then picks the first page. It ends by registering the bridge and tagging the user agent.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void MobileWebStart() {
		GetDomainName();
		setContentView(vMobileWeb);
		CookieManager.getInstance().setAcceptCookie(true);
		
		oWebView = findViewById(R.id.wvMobileWeb);
		mContainer = findViewById(R.id.alMobileWeb);
		WebSettings webSettings = oWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Together with multi-window support below, this lets window.open reach
		// MyWebChromeClient.onCreateWindow, which builds the popup.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		//允許WebView使用多窗口
		webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true); 
	    webSettings.setGeolocationDatabasePath(getFilesDir().getPath()); 
	    // The grant result is not acted on, because onRequestPermissionsResult is empty; page
	    // location requests are answered per origin in the chrome clients.
	    if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) { 
	    	ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
	    }  
		oWebView.setWebChromeClient(new MyWebChromeClient());
		oWebView.setWebViewClient(new MyWebViewClient());
		
		if(dLastCheckVersionDate==null){
			dLastCheckVersionDate = new Date();
		}
		
		// A missing deep link, or one whose host fails isAppUrl, falls back to the start flow
		// chosen by sCheckVersionType.
		if(sTransformUrl.equals("") || !isAppUrl(sTransformUrl)){
			if(sCheckVersionType.equals("3")){
				DoCheckVersionAPI("MobileWebStart");
			}else if(sCheckVersionType.equals("4")){
				sAPPUrl = sAPPUrl + "&APPVersion=" + sBuildVersion;
				oWebView.loadUrl(sAPPUrl);
			}else{
				oWebView.loadUrl(sMobileWebUrl);
			}
		}else{
			// && binds tighter than ||, so the else branch runs only when the original string
			// contains the app scheme prefix and also LinePay_Confirm or /Order/Cart.
			if(sOrgTransformUrl.indexOf("LinePay_Confirm")<=-1 && sOrgTransformUrl.indexOf("/Order/Cart")<=-1 || sOrgTransformUrl.indexOf("kfcapp://tw.com.kfcclub.www")<=-1){
				// Removes the parameter's value, not its name, wherever that text occurs:
				// "...?TradeResultMsg=abc&x=1" becomes "...?TradeResultMsg=&x=1".
				if(sTransformUrl.indexOf("TradeResultMsg=")>0){
					Uri uri = Uri.parse(sTransformUrl);
					String TradeResultMsg = uri.getQueryParameter("TradeResultMsg");
					sTransformUrl = sTransformUrl.replace(TradeResultMsg, "");
				}
				Log.d("sTransformUrl:Other", sTransformUrl);
				oWebView.loadUrl(sTransformUrl);
			}else{
				// The first arrival relaunches the same link with "&opend=ok" as a new task. When
				// that launch returns carrying the marker, the page is loaded instead, so the
				// relaunch happens at most once.
				if (sOrgTransformUrl.indexOf("&opend=ok") == -1) {
					sOrgTransformUrl = sOrgTransformUrl + "&opend=ok";
					Intent intent = new Intent();
					intent.setData(Uri.parse(sOrgTransformUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					oWebView.loadUrl(sTransformUrl);
				}
			}
		}
	    
	    mContext = getApplicationContext();
	    // Activity context used by CheckLinePayAvailable for its package lookup.
	    lineContext = this;
		
		// Pages reach these methods as window.jsobject; every request from this WebView then
		// carries " KFCAPP" at the end of its user agent.
		oWebView.addJavascriptInterface(new JsObject(), "jsobject");
		String ua = webSettings.getUserAgentString();
        oWebView.getSettings().setUserAgentString(ua + " KFCAPP");
	}
	
	private boolean isAppUrl(String url) {
		if (url == null || url.indexOf('\\') > -1) {
			return false;
		}
		Uri target = Uri.parse(url);
		String host = target.getHost();
		String appHost = Uri.parse(sMobileWebUrl).getHost();
		if (host == null || appHost == null || target.getUserInfo() != null
				|| !"https".equalsIgnoreCase(target.getScheme())) {
			return false;
		}
		host = host.toLowerCase();
		appHost = appHost.toLowerCase();
		if (host.equals(appHost)) {
			return true;
		}
		int dot = appHost.indexOf('.');
		return dot > -1 && appHost.indexOf('.', dot + 1) > -1 && host.endsWith(appHost.substring(dot));
	}
	
	public void GetDomainName(){
		if(!sMobileWebUrl.equals("")){
			try{
				String[] sHTTP = sMobileWebUrl.split("://");
				String[] sDomainName = sHTTP[1].split("/");
				String[] sParams = sDomainName[0].split("\\.");
				if(sParams.length>0){
					for(int i=1;i<sParams.length;i++){
						sDomain += "." + sParams[i];
					}
				}
			}catch(Throwable e){
				e.getMessage();
			}
		}
	}
	
	/**
	 * Chrome client of the main WebView, handling file choosing, alerts, location prompts and
	 * popup windows.
	 */
	class MyWebChromeClient extends WebChromeClient {
		
        /**
         * The stored callback is answered in onActivityResultAboveL once the chooser returns.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {  
            // 回调，处理webview返回的图片数据  
        	uploadMessageAboveL = filePathCallback;  
            // 打开图片选择界面  
            openImageChooserActivity();  
            return true;  
        }  
		
		/**
		 * Alerts become toasts and are confirmed at once, so page script never waits. Returning
		 * true stops the WebView from showing its own dialog.
		 */
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			try{
			    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		        result.confirm();
		    }catch(Throwable e){
		    	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		    }
	        return true;
		}
		
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { 
	        // Location is granted only to origins that pass isAppUrl, and the answer is not
	        // retained.
	        callback.invoke(origin, isAppUrl(origin), false); 
	    } 
		
		/**
		 * The new WebView is handed back through the transport before sendToTarget, so the page's
		 * window.open receives it. The popup gets MyWebViewClient and MyWebChromeClient2, whose
		 * onCloseWindow removes it.
		 */
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg){  
            // 跟WebViewClient一樣，override這個方法讓連結在新窗口打開
            WebView newWebView = mWebviewPop = new WebView(MainActivity.this);
            mContainer.addView(newWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            newWebView.setWebViewClient(new MyWebViewClient());
            newWebView.setWebChromeClient(new MyWebChromeClient2());
            return true;
        }
		
		public void onCloseWindow(WebView window) {
			Log.d("onCloseWindow", "called");
		}
	}
	
	class MyWebViewClient extends WebViewClient {

		/**
		 * Only the main view updates bAppPage, so pages in popups never switch the bridge on.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (view == oWebView) {
				bAppPage = isAppUrl(url);
			}
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		/**
		 * Always returns true, so the code itself decides every navigation. URLs that contain any
		 * external marker, or "intent" anywhere, open through ACTION_VIEW in another app, and a
		 * missing app is ignored. Google Pay URLs load in the main view even when a popup asks,
		 * and all others load in the view that asked.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean bOtherScheme = false;
			
			if (url.indexOf(sLittleK) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sGoogleMap) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sJkosPay) > -1) {
				bOtherScheme = true;
			}
				
			if (url.indexOf(sLinePay) > -1 
					|| url.indexOf("intent") > -1
					|| url.indexOf(sLinePay_RD) > -1  
					|| url.indexOf(sLinePay_Web) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sPXPay1) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sICashPay1) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sICashPay2) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sEasyWallet1) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sPKCard) > -1) {
				bOtherScheme = true;
			}
			
			if (bOtherScheme == true) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
            }else if(url.indexOf(sGooglePay) > -1){
            	oWebView.loadUrl(url);
            }else{
            	view.loadUrl(url);
            }
			return true;
		}

		@Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {       
	    	 Log.d("onReceivedSslError", "called");
	    }
	}
	
	/**
	 * Bridge registered as "jsobject"; every method returns early unless bAppPage is true. The
	 * methods run off the UI thread, so WebView work is posted to handler or oWebView.
	 */
	class JsObject {
		@JavascriptInterface
		public void GoogleSignin(){
			if (!bAppPage) return;
			signIn();
		}
		
		@JavascriptInterface
		public void StartGooglePay(int Amount){
			if (!bAppPage) return;
			TotalAmount = 0;
			
			if(Amount>0){
				TotalAmount = Amount;
				CallGooglePayAPI();
			}else{
				handler.post(new EndGooglePay(GooglePay_AmountError, "Amount error.", null));
			}
		}
		
		@JavascriptInterface
		public void CheckGooglePay(){
			if (!bAppPage) return;
			CheckGooglePayCanUse();
		}
		
		@JavascriptInterface
		public void CheckLinePay(){
			if (!bAppPage) return;
			Log.d(TAG, "CheckLinePay0904 ");
			handler.post(new CheckLinePayAvailable());
		}
		
		@JavascriptInterface
		public void androidGetAPPVersion(){
			if (!bAppPage) return;
			if(sCheckVersionType.equals("2") || sCheckVersionType.equals("3") || sCheckVersionType.equals("4") ){
				Log.d(TAG, "androidGetAPPVersion: " + sBuildVersion);
				oWebView.post(new Runnable() {
					@Override
					public void run() {
						oWebView.loadUrl("javascript:androidGetAPPVersion('" + sBuildVersion + "')");
					}
				});
			}
		}
		
		@JavascriptInterface
		public void OpenBrowser(String url){
			if (!bAppPage) return;
			Log.d(TAG, "OpenBrowser: " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public void CheckLocation(){
			if (!bAppPage) return;
			// Opens the system details screen for this package, where its permissions, including
			// location, can be changed.
			Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			startActivity(settings);
		}
        
        @JavascriptInterface
	    public void getHTML(String html){
	        //html holds the returned html
	    }
	}
	
	/**
	 * Runs on the UI thread and does nothing when there is no popup. sPageType carries sType into
	 * the runnable. A "Google" type first has the main page rerun GP_InitLoginStatus; then the
	 * popup is hidden, removed, destroyed and cleared.
	 */
	public void CloseWebviewPop(String sType){
		if (mWebviewPop != null) {
		    try{
		    	sPageType = sType;
		    	runOnUiThread(new Runnable() {
			       public void run() {
			    	   if(sPageType.equals("Google")){
			    		   oWebView.loadUrl("javascript:GP_InitLoginStatus();");
			    	   }
					   mWebviewPop.setVisibility(View.GONE);
					   mContainer.removeView(mWebviewPop);
					   mWebviewPop.destroy();
					   mWebviewPop = null;
			       }
			   });
		    }catch(Throwable e){
		       e.getMessage();
		    }
		}
	}
	
	/**
	 * Same routing as MyWebViewClient, but without the sLinePay and "intent" markers and without
	 * the Google Pay case, so such URLs load in the requesting view.
	 */
	class MyWebViewClient2 extends WebViewClient {

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean bOtherScheme = false;
			
			if (url.indexOf(sLittleK) > -1) {
				bOtherScheme = true;
			}

			if (url.indexOf(sGoogleMap) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sJkosPay) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sPXPay1) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sICashPay1) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sICashPay2) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sEasyWallet1) > -1) {
				bOtherScheme = true;
			}
			
			if (url.indexOf(sPKCard) > -1) {
				bOtherScheme = true;
			}
			
			if (bOtherScheme == true) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
            } else{
            	view.loadUrl(url);
			}
            
			return true;
		}

		@Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {       
	    	 Log.d("onReceivedSslError", "called");
	    }
	}
	
	/**
	 * Chrome client for popups: it gives the same alert and location answers as the main client
	 * and closes the popup when its script closes the window.
	 */
	class MyWebChromeClient2 extends WebChromeClient {
		
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			try{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		        result.confirm();
		    }catch(Throwable e){
		    	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		    }
	        return true;
		}
		
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { 
	        callback.invoke(origin, isAppUrl(origin), false); 
	    } 
		
		/**
		 * window.close in a popup removes it through CloseWebviewPop.
		 */
		public void onCloseWindow(WebView window) {
	           super.onCloseWindow(window);
	           CloseWebviewPop("Facebook");
	    }
		
		/**
		 * The default implementation returns false, so a popup cannot open further windows.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		
	}
	
	/**
	 * Goes back through the page's own history script rather than WebView.goBack.
	 */
	public void BackButton(){
		Log.d(TAG, "BackButton");
		oWebView.loadUrl("javascript:history.back();");
	}
	
	public void AppFinish(){
		finish();
	}
	
	/**
	 * Back with WebView history steps back in the page; back with no history keeps default
	 * handling. Home finishes the activity.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回鍵
        if (keyCode == KeyEvent.KEYCODE_BACK && oWebView.canGoBack()) {
        	BackButton();
        	return true;
        }
        if (keyCode == KeyEvent.KEYCODE_HOME ) {
        	AppFinish();
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	private void signIn() {
		Intent signInIntent = Auth.GoogleSignInApi
				.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	private void signOut() {
		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
					}
				});
	}

	private void revokeAccess() {
		Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
					}
				});
	}

	/**
	 * Fetches an OAuth token with scope "oauth2:profile email" off the UI thread. If consent is
	 * needed, it launches the recovery intent with REQ_SIGN_IN_REQUIRED, and onActivityResult
	 * reruns the task when that succeeds. A null token sends nothing to the page; otherwise
	 * GP_InitLoginStatus_Android receives the token.
	 */
	private class RetrieveTokenTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String accountName = params[0];
			String scopes = "oauth2:profile email";
			String token = null;
			try {
				token = GoogleAuthUtil.getToken(getApplicationContext(), 
						accountName, scopes);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} catch (UserRecoverableAuthException e) {
				startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
			} catch (GoogleAuthException e) {
				Log.e(TAG, e.getMessage());
			}
			return token;
		}

		@Override
		protected void onPostExecute(String token) {
			super.onPostExecute(token);
			if (token == null) {
				return;
			}
			mAccessToken = token;
			
			oWebView.loadUrl("javascript:GP_InitLoginStatus_Android('" + mAccessToken +"');");
		}

	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "onConnectionFailed:" + result);
	}

	/**
	 * Passes the files picked in the chooser to the WebView file callback
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {  
        // Results for other request codes, or arriving with no pending callback, are ignored.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)  
            return;  
        // Stays null on cancel or empty data, which tells the WebView that nothing was chosen.
        Uri[] results = null;  
        if (resultCode == Activity.RESULT_OK) {  
            if (intent != null) {  
                String dataString = intent.getDataString();  
                ClipData clipData = intent.getClipData();  
                // Multiple picks arrive as ClipData, but a data string, when present, replaces
                // them with that single URI. Three files in ClipData with no data string yield
                // three URIs.
                if (clipData != null) {  
                    results = new Uri[clipData.getItemCount()];  
                    for (int i = 0; i < clipData.getItemCount(); i++) {  
                        ClipData.Item item = clipData.getItemAt(i);  
                        results[i] = item.getUri();  
                    }  
                }  
                if (dataString != null)  
                    results = new Uri[]{Uri.parse(dataString)};  
            }  
        }  
        uploadMessageAboveL.onReceiveValue(results);  
        // Cleared so the next chooser starts fresh.
        uploadMessageAboveL = null;  
    }  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == FILE_CHOOSER_RESULT_CODE) {  
            
			if (null == uploadMessage && null == uploadMessageAboveL) 
				return;  
            // The older single-URI callback receives only data.getData(), or null on cancel.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();  
            if (uploadMessageAboveL != null) {   
                onActivityResultAboveL(requestCode, resultCode, data);   
            }  
            else if (uploadMessage != null) {   
                uploadMessage.onReceiveValue(result);   
                uploadMessage = null;   
            }          
        }
		
		
		// Sign-in result leads to handleSignInResult, then RetrieveTokenTask, then the token
		// reaching the page.
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi
					.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}

		if (requestCode == REQ_SIGN_IN_REQUIRED && resultCode == RESULT_OK) {
			new RetrieveTokenTask().execute(mEmail);
		}
		
		// On success, paymentMethodData.tokenizationData is taken from the payment JSON and sent
		// to the page as Token; any parse failure reports GooglePay_ExecPayResultError. Cancel and
		// AutoResolveHelper errors are reported under their own codes.
		if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    PaymentData paymentData = null;
                    
                    try {
                    	paymentData = PaymentData.getFromIntent(data);
						
						JSONObject json = new JSONObject(paymentData.toJson());
						String token = json.getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token");
						JSONObject oTokenizationData = json.getJSONObject("paymentMethodData").getJSONObject("tokenizationData");
						
						handler.post(new EndGooglePay(GooglePay_GooglePayResultOK, "Success.", oTokenizationData));
					} catch (Exception e) {
						handler.post(new EndGooglePay(GooglePay_ExecPayResultError, e.getMessage(), null));
					}
                    break;
                case Activity.RESULT_CANCELED:
                	try{
                		handler.post(new EndGooglePay(GooglePay_GooglePayResultCanceled, "User canceled.", null));
                	}catch(Exception ex){
                		handler.post(new EndGooglePay(GooglePay_ExecPayResultError, ex.getMessage(), null));
                	}
                    break;
                case AutoResolveHelper.RESULT_ERROR:
                	try{
                		Status status = AutoResolveHelper.getStatusFromIntent(data);
                		handler.post(new EndGooglePay(GooglePay_GooglePayResultError, status.getStatusMessage(), null));
                	}catch(Exception ex){
                		handler.post(new EndGooglePay(GooglePay_ExecPayResultError, ex.getMessage(), null));
                	}
                    break;
            }
        }
	}

	/**
	 * Only a successful sign-in stores the name and email and starts the token fetch; a failure is
	 * only logged.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		Log.d(TAG, "handleSignInResult:" + result.isSuccess());
		if (result.isSuccess()) {
			GoogleSignInAccount acct = result.getSignInAccount();
			mFullName = acct.getDisplayName();
			mEmail = acct.getEmail();
			new RetrieveTokenTask().execute(mEmail);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	
    /**
     * Accepts any MIME type despite the chooser title.
     */
    private void openImageChooserActivity() {  
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
        i.addCategory(Intent.CATEGORY_OPENABLE);  
        i.setType("*/*");  
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);  
    } 
	
	/**
	 * Sets up the NCP library for production, with a store accepting three card networks and a
	 * buyer asked for no phone, address or email. It then asks whether the user can pay, and the
	 * answer arrives in onReadyToPayChecked. Exceptions are dropped, so the page then gets no
	 * reply. This must run before StartGooglePay.
	 */
	private void CheckGooglePayCanUse(){
    	try{
	    	NCPSetup.initInstance(getApplicationContext(), NCPServerType.Production);
			ncpStore = new NCPStore();
			ncpStore.setMerchantName("EXAMPLE STORE");
			ncpStore.setSupportedNetworks(new int[] {WalletConstants.CARD_NETWORK_VISA
					, WalletConstants.CARD_NETWORK_JCB , WalletConstants.CARD_NETWORK_MASTERCARD});
			
			ncpBuyer = new NCPBuyer();
			ncpBuyer.setPhoneNumberRequired(false);
			ncpBuyer.setShippingAddressRequired(false);
			ncpBuyer.setEmailRequired(false);
			
			ncpGooglePay	= new NCPGooglePay(this, ncpStore, ncpBuyer);
			ncpGooglePay.canUserPayWithGoogle(this);
    	}catch(Exception ex){
    	}
    }
	
	// NCPGooglePayListener
	@Override 
	public void onReadyToPayChecked(boolean ready, String message){
		// Only a positive answer reaches the page, through ShowGooglePayButton; a negative one
		// sends nothing.
		if(ready == true){
			try{
				handler.post(new CheckSuccessAndShowButton());
			}catch(Exception ex){
			}
		}
	}
	
	public class CheckSuccessAndShowButton implements Runnable {
		public void run() {
			oWebView.loadUrl("javascript:ShowGooglePayButton()");
		}
	}
	
	/**
	 * Builds a final-price TWD transaction, so a TotalAmount of 150 becomes the price "150". The
	 * result returns to onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE. Any exception,
	 * including one from a null ncpGooglePay, reports GooglePay_ExecPayError.
	 */
	private void CallGooglePayAPI(){
    	try{
    		TransactionInfo transactionInfo = TransactionInfo.newBuilder()
    		        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
    		        .setTotalPrice(String.valueOf(TotalAmount))
    		        .setCurrencyCode("TWD")
    		        .build();
			
			ncpGooglePay.requestPayment(transactionInfo, LOAD_PAYMENT_DATA_REQUEST_CODE);
    	}catch(Exception ex){
    		handler.post(new EndGooglePay(GooglePay_ExecPayError, ex.getMessage(), null));
    	}
    }
	
	/**
	 * Sends one outcome to the page as AppGooglePayResult(json). A cancel yields
	 * {"Status":"2","ResultCode":"9106","Message":"User canceled."}, because org.json drops a null
	 * Token. Codes missing from the switch send Status "".
	 */
	public class EndGooglePay implements Runnable {
		private int PayStatus;
		private String PayMsg;
		private JSONObject PayToken;
		
		public EndGooglePay(int pStatus, String pMsg, JSONObject oToken){
			PayStatus = pStatus;
			PayMsg = pMsg;
			PayToken = oToken;
		}
		
		public void run() {
			JSONObject oGooglePayResult = new JSONObject();
			String strStatus = "";
			
			switch(PayStatus){
			case GooglePay_GooglePayResultOK:
				strStatus = "1";
				break;
			case GooglePay_GooglePayResultCanceled:
				strStatus = "2";
				break;
			case GooglePay_Unavailable:
				strStatus = "3";
				break;
			case GooglePay_AmountError:
			case GooglePay_ExecCheckError:
			case GooglePay_ExecPayError:
			case GooglePay_ExecPayResultError:
			case GooglePay_GooglePayResultError:
				strStatus = "0";
				break;
			default:
				break;
			}
			
			try{
				oGooglePayResult.put("Status", strStatus);
				oGooglePayResult.put("ResultCode", String.valueOf(PayStatus));
				oGooglePayResult.put("Message", PayMsg);
				oGooglePayResult.put("Token", PayToken);
			} catch (JSONException e) {
				Log.d(TAG, "function EndGooglePay - JSONException : " + e.getMessage());
			}

			oWebView.loadUrl("javascript:AppGooglePayResult(" + oGooglePayResult +")");
		}
	}
	
	/**
	 * Calls the page's ShowLinePayButton when the package named below is installed with a
	 * versionCode of at least linePaySupportedVersion. If the package is not installed, it only
	 * logs.
	 */
	public class CheckLinePayAvailable implements Runnable {
		int linePaySupportedVersion = 230;
		
		public void run() {
			PackageManager pm = lineContext.getPackageManager();

	        try {
	        	PackageInfo pi = pm.getPackageInfo("jp.naver.line.android", 0);
	        	int versionCode = pi.versionCode;
	        	Log.d(TAG, "function CheckLinePayAvailable-versionCode : " + versionCode);
	        	if(linePaySupportedVersion <= versionCode ){
	        		oWebView.loadUrl("javascript:ShowLinePayButton();"); 
	        	}
	        } catch (PackageManager.NameNotFoundException e1) {
	        	Log.d(TAG, "function CheckLinePayAvailable - NameNotFoundException : " + e1.getMessage());
	        }
		}
	}
}
