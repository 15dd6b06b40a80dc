// Stand-in for the card processor's SDK (tw.com.nccc.ncpayment), which is not served.
package tw.com.nccc.ncpayment.api;

public enum NCPServerType {
	Production
}
