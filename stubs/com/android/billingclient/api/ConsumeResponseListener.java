/*
 * Stand-in for Google Play Billing's ConsumeResponseListener: the answer to a consume request, with its purchase token.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
