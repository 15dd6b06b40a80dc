// Stand-in for the card processor's SDK (tw.com.nccc.ncpayment), which is not served. Like a billing
// service that can't be had, it answers that Google Pay is not ready, unless a test's own call to
// setReadyToPay has said otherwise. requestPayment starts the Google Pay sheet (ACTION_PAY) for result;
// whoever plays the sheet answers RESULT_OK with PaymentData.EXTRA_PAYMENT_DATA, RESULT_CANCELED, or
// AutoResolveHelper.RESULT_ERROR with AutoResolveHelper.EXTRA_STATUS_MESSAGE.
package tw.com.nccc.ncpayment.api;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.wallet.TransactionInfo;

import tw.com.nccc.ncpayment.callback.NCPGooglePayListener;

public class NCPGooglePay {
	public static final String ACTION_PAY = "tw.com.nccc.ncpayment.GOOGLE_PAY";
	public static final String EXTRA_TOTAL_PRICE = "totalPrice", EXTRA_CURRENCY_CODE = "currencyCode";

	private static boolean readyToPay;

	private final Activity activity;
	private final NCPStore store;

	public NCPGooglePay(Activity activity, NCPStore store, NCPBuyer buyer) {
		this.activity = activity;
		this.store = store;
	}

	/** For tests only: what canUserPayWithGoogle answers from now on. */
	public static void setReadyToPay(boolean ready) {
		readyToPay = ready;
	}

	/** Answers the activity, which must be the NCPGooglePayListener. */
	public void canUserPayWithGoogle(Activity activity) {
		((NCPGooglePayListener) activity).onReadyToPayChecked(readyToPay,
				readyToPay ? "Google Pay is ready." : "Google Pay is not available.");
	}

	public void requestPayment(TransactionInfo transactionInfo, int requestCode) {
		Intent sheet = new Intent(ACTION_PAY)
				.putExtra(Intent.EXTRA_TITLE, store.merchantName)
				.putExtra(EXTRA_TOTAL_PRICE, transactionInfo.getTotalPrice())
				.putExtra(EXTRA_CURRENCY_CODE, transactionInfo.getCurrencyCode());
		activity.startActivityForResult(sheet, requestCode);
	}
}
