// Stand-in for Google Play services' Wallet TransactionInfo, which is not served.
package com.google.android.gms.wallet;

public class TransactionInfo {
	private String totalPrice;
	private String currencyCode;

	private TransactionInfo() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public static final class Builder {
		private final TransactionInfo info = new TransactionInfo();

		private Builder() {
		}

		/** The stand-in's sheet shows every price as final. */
		public Builder setTotalPriceStatus(int totalPriceStatus) {
			// The status is discarded here; Wallet's TransactionInfo keeps it.
			return this;
		}

		public Builder setTotalPrice(String totalPrice) {
			info.totalPrice = totalPrice;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			info.currencyCode = currencyCode;
			return this;
		}

		public TransactionInfo build() {
			return info;
		}
	}
}
