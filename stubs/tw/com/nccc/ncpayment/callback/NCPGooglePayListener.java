// Stand-in for the card processor's SDK (tw.com.nccc.ncpayment), which is not served.
package tw.com.nccc.ncpayment.callback;

public interface NCPGooglePayListener {
	void onReadyToPayChecked(boolean ready, String message);
}
