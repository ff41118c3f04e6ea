/*
 * Stand-in for Google Play Billing's BillingClientStateListener: the answer to a connection
 * request, and the loss of the connection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
