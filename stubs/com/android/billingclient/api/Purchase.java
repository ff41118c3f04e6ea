/*
 * Stand-in for Google Play Billing's Purchase: one purchase of one product, as given to the
 * stand-in store by a test (BillingClient.addPurchase).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
    /**
     * Lacks the library's UNSPECIFIED_STATE (0); a test can still pass 0 as a plain int.
     */
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String originalJson;
    private final String signature;

    Purchase(String purchaseToken, String productId, long purchaseTime, int purchaseState, boolean acknowledged, String originalJson, String signature)
    {
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    /**
     * Always a one-item list; the library's Purchase lists every product its JSON names.
     */
    public List<String> getProducts()
    {
        return Collections.singletonList(productId);
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    @Override
    public String toString()
    {
        return "Purchase. Json: " + originalJson;
    }
}
