/*
 * Drives purchases through HorqueActivity's COMMERCE_* and VERIFY_GOOGLE_BILLING messages against
 * the BillingClient on the test classpath, whose held purchases and reachability the tests set
 * through static calls. started clears the engine record after launch, and resetStore resets
 * BillingClient after each test so its static state doesn't leak into the next.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import engine.ShadowNativeBindings;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store job through HorqueActivity's messages, against the stand-in store (products.txt). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Prefix of the one message that lists every requested product the store knows.
     */
    private static final String INFO = "SendNativeMessage COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED";

    @After
    public void resetStore()
    {
        BillingClient.reset();
    }

    private static void started()
    {
        Harness.start();
        ShadowNativeBindings.clear();
    }

    /**
     * Unknown ids are left out of the product info. The purchase answers with an empty
     * PostNativeResult and ends as COMMERCE_PURCHASE_CANCELED with both flags false.
     */
    @Test
    public void storeListsProductsAndPurchaseEndsUnpaid()
    {
        started();
        Harness.send("COMMERCE_CHECK_AVAILABLE");
        // The count of ids comes before the ids.
        Harness.send("COMMERCE_PRODUCT_INFO_REQUEST", 3, "gems_small", "no_such_thing", "gems_large");
        Harness.send("COMMERCE_PURCHASE", "gems_small");
        assertEquals(Arrays.asList("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED true",
                INFO + " gems_small Small Gem Pouch $0.99 gems_large Large Gem Chest $9.99",
                "PostNativeResult ", "SendNativeMessage COMMERCE_PURCHASE_CANCELED false false"), Harness.engine());
    }

    /**
     * VERIFY_GOOGLE_BILLING reports purchased items once and skips the pending one; consuming and
     * acknowledging then act only on held tokens, and an unknown token changes nothing.
     */
    @Test
    public void heldPurchasesReportedOnceThenConsumedAndAcknowledged()
    {
        started();
        Harness.send("COMMERCE_PRODUCT_INFO_REQUEST", 2, "gems_small", "gems_large");
        BillingClient.addPurchase("t1", "gems_small", 1000L, Purchase.PurchaseState.PURCHASED, false, "{\"t\":1}", "s1");
        BillingClient.addPurchase("t2", "gems_large", 1000L, Purchase.PurchaseState.PENDING, false, "{\"t\":2}", "s2");
        // Already acknowledged, but an INAPP purchase found by a query is still reported.
        BillingClient.addPurchase("t3", "gems_large", 2000L, Purchase.PurchaseState.PURCHASED, true, "{\"t\":3}", "s3");
        ShadowNativeBindings.clear();
        Harness.send("VERIFY_GOOGLE_BILLING");
        // The second verify adds nothing, as the expected list has only the two reports.
        Harness.send("VERIFY_GOOGLE_BILLING");
        assertEquals(Arrays.asList("SendNativeMessage COMMERCE_PURCHASE_COMPLETED gems_small t1 {\"t\":1} s1",
                "SendNativeMessage COMMERCE_PURCHASE_COMPLETED gems_large t3 {\"t\":3} s3"), Harness.engine());

        Harness.send("COMMERCE_CONSUME_PURCHASE", "t3");
        Harness.send("COMMERCE_ACKNOWLEDGE_PURCHASE", "t1");
        Harness.send("COMMERCE_CONSUME_PURCHASE", "t9");
        // t3 has been consumed and is gone, t1 is acknowledged, and t2 is still held as pending.
        List<Purchase> held = BillingClient.heldPurchases();
        assertEquals(2, held.size());
        assertEquals("t1", held.get(0).getPurchaseToken());
        assertTrue(held.get(0).isAcknowledged());
        assertEquals("t2", held.get(1).getPurchaseToken());
    }

    /**
     * While unreachable, availability is false and a purchase ends as canceled with the first flag
     * true; once reachable, the product request is not answered, yet the next availability check
     * succeeds.
     */
    @Test
    public void unreachableStoreRefusesThenReconnects()
    {
        BillingClient.setReachable(false);
        started();
        Harness.send("COMMERCE_CHECK_AVAILABLE");
        Harness.send("COMMERCE_PURCHASE", "gems_small");
        BillingClient.setReachable(true);
        // Not answered, but VERIFY_GOOGLE_BILLING is queued for a second later and connects again.
        Harness.send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems_small");
        Harness.send("COMMERCE_CHECK_AVAILABLE");
        assertEquals(Arrays.asList("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED false",
                "PostNativeResult ", "SendNativeMessage COMMERCE_PURCHASE_CANCELED true false",
                "SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED true"), Harness.engine());
    }
}
