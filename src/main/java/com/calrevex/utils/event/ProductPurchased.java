/*
 * Pairs a purchased product id with its transaction details from the billing library; both are set
 * once in the constructor and returned exactly as passed.
 */
package com.calrevex.utils.event;

import com.anjlab.android.iab.v3.TransactionDetails;

public final class ProductPurchased {
	private String productId;
	private TransactionDetails transactionDetails;

	public ProductPurchased(String producId, TransactionDetails transactionDetails) {
		this.productId = producId;
		this.transactionDetails = transactionDetails;
	}

	public String getProductId() {
		return productId;
	}

	public TransactionDetails getTransactionDetails() {
		return transactionDetails;
	}
}
