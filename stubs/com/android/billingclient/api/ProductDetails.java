/*
 * Stand-in for Google Play Billing's ProductDetails: one line of the store's product list
 * (products.txt). Only a one-time product has a one-time offer, which carries the price.
 */
package com.android.billingclient.api;

public class ProductDetails
{
    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String productType, String title, String formattedPrice)
    {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.offer = BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(formattedPrice) : null;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    public String getTitle()
    {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }
}
