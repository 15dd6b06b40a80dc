// Stand-in for the card processor's SDK (tw.com.nccc.ncpayment), which is not served: the stand-in
// Google Pay sheet takes any card network.
package tw.com.nccc.ncpayment.api;

public class NCPStore {
	String merchantName;

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setSupportedNetworks(int[] supportedNetworks) {
	}
}
