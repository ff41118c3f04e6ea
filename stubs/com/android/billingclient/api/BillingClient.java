/*
 * Stand-in for Google Play Billing's BillingClient: a store in which this player has paid for
 * nothing. Its products are the lines of products.txt beside it. It holds only the purchases a
 * test gives it (addPurchase), shared by every client; a purchase flow always ends unpaid, as
 * cancelled by the user. A test can make the store unreachable (setReachable). Every answer comes
 * on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * The library also defines NETWORK_ERROR (12), which this stub lacks, so code using it will
     * not compile against it.
     */
    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, ProductDetails> catalog = loadCatalog();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean reachable = true;

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready = false;
    private boolean ended = false;

    private static Map<String, ProductDetails> loadCatalog()
    {
        Map<String, ProductDetails> catalog = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(BillingClient.class.getResourceAsStream("products.txt"), StandardCharsets.UTF_8)))
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", 4); // id|type|title|price
                catalog.put(f[0], new ProductDetails(f[0], f[1], f[2], f[3]));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return catalog;
    }

    /** For tests: the store now holds this purchase of a product from its list. */
    public static void addPurchase(String token, String productId, long time, int state, boolean acknowledged, String json, String signature)
    {
        if (!catalog.containsKey(productId))
            throw new IllegalArgumentException("not in the product list: " + productId);
        purchases.add(new Purchase(token, productId, time, state, acknowledged, json, signature));
    }

    /** For tests: the purchases the store holds now. */
    public static List<Purchase> heldPurchases()
    {
        return new ArrayList<>(purchases);
    }

    /** For tests: an unreachable store answers BILLING_UNAVAILABLE to the next connections. */
    public static void setReachable(boolean reachable)
    {
        BillingClient.reachable = reachable;
    }

    /** For tests: no purchases, store reachable. */
    public static void reset()
    {
        purchases.clear();
        reachable = true;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pending;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams pending)
        {
            this.pending = pending;
            return this;
        }

        /**
         * Ignored in this stub, which never drops a connection; in the library this option makes
         * the client reconnect by itself after a disconnect.
         */
        public Builder enableAutoServiceReconnection()
        {
            return this;
        }

        public BillingClient build()
        {
            if (listener == null || pending == null || !pending.oneTimeProducts)
                throw new IllegalArgumentException("a purchases listener and pending one-time purchases are required");
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener purchasesListener)
    {
        this.purchasesListener = purchasesListener;
    }

    private static void post(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private BillingResult result(int whenReady)
    {
        return new BillingResult(ready ? whenReady : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static int find(String token)
    {
        for (int i = 0; i < purchases.size(); ++i)
            if (purchases.get(i).getPurchaseToken().equals(token))
                return i;
        return -1;
    }

    /**
     * This stub never calls onBillingServiceDisconnected, which the library's client calls when
     * its service connection is lost.
     */
    public void startConnection(final BillingClientStateListener listener)
    {
        post(() ->
        {
            ready = reachable && !ended;
            listener.onBillingSetupFinished(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public void endConnection()
    {
        ready = false;
        ended = true;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
    {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
        {
            ProductDetails details = catalog.get(product.productId);
            if (ready && details != null && details.getProductType().equals(product.productType))
                found.add(details);
        }
        final BillingResult result = result(BillingResponseCode.OK);
        post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    /**
     * Returns OK without showing any purchase screen and without reading the activity or the
     * params; the library's client opens the store's purchase UI here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final BillingResult result = result(BillingResponseCode.OK);
        if (ready)
            post(() -> purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
    {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases)
            if (ready && catalog.get(purchase.getProducts().get(0)).getProductType().equals(params.productType))
                found.add(purchase);
        final BillingResult result = result(BillingResponseCode.OK);
        post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        int i = ready ? find(params.purchaseToken) : -1;
        if (i >= 0)
            purchases.remove(i);
        final BillingResult result = result(i >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        int i = ready ? find(params.purchaseToken) : -1;
        if (i >= 0)
        {
            Purchase p = purchases.get(i);
            purchases.set(i, new Purchase(p.getPurchaseToken(), p.getProducts().get(0), p.getPurchaseTime(), p.getPurchaseState(), true, p.getOriginalJson(), p.getSignature()));
        }
        final BillingResult result = result(i >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
