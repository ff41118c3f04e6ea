/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener: the answer to a product details query.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
