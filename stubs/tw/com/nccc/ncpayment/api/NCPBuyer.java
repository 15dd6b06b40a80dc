// Stand-in for the card processor's SDK (tw.com.nccc.ncpayment), which is not served: the stand-in
// Google Pay sheet asks the buyer for nothing beyond the card.
package tw.com.nccc.ncpayment.api;

public class NCPBuyer {
	public void setPhoneNumberRequired(boolean required) {
	}

	public void setShippingAddressRequired(boolean required) {
	}

	public void setEmailRequired(boolean required) {
	}
}
