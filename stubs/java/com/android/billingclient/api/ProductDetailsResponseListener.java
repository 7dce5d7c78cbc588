// Stand-in for Google Play Billing Library's ProductDetailsResponseListener (not served by any registry here).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult);
}
