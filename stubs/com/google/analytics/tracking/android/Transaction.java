package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v2's Transaction: the called members only. It holds nothing.
 */
public class Transaction {

	public void addItem(Item item) {
	}

	public static class Builder {

		public Builder(String transactionId, long totalCostInMicros) {
		}

		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}
}
