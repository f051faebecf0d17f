package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v2's transaction Item: the called members only. It holds nothing.
 */
public class Item {

	public static class Builder {

		public Builder(String sku, String name, long priceInMicros, long quantity) {
		}

		public Builder setProductCategory(String category) {
			return this;
		}

		public Item build() {
			return new Item();
		}
	}
}
