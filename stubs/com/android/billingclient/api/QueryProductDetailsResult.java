/*
 * Stand-in for Google Play Billing's QueryProductDetailsResult: the details found for a query.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult
{
    private final List<ProductDetails> productDetails;

    QueryProductDetailsResult(List<ProductDetails> productDetails)
    {
        this.productDetails = productDetails;
    }

    public List<ProductDetails> getProductDetailsList()
    {
        return productDetails;
    }
}
