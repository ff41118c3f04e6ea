/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener: the answer to an acknowledge request.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult result);
}
