// Stand-in for Google Play Billing Library's BillingClient (not served by any registry here; a billing service is not rebuilt).
// The store's catalogue is a JSON file: stubs/products.json, or the file that the system property billing.products names.
// Every purchase flow ends unpaid (USER_CANCELED) unless a test's own call to setNextFlowOutcome says otherwise.
// Listeners are called on the caller's thread, before the call returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static int nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
    private static int nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Map<String, Purchase> issuedPurchases = new HashMap<>();
    private List<ProductDetails> catalogue;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the library builds its client around it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: what the next purchase flow ends with (with OK, a purchase in the given state). */
    public static void setNextFlowOutcome(int responseCode, int purchaseState) {
        nextFlowResponseCode = responseCode;
        nextFlowPurchaseState = purchaseState;
    }

    public boolean isReady() {
        // Ready as soon as the catalogue file has been read, unlike the library, where readiness
        // follows the connection to Google Play.
        return catalogue != null;
    }

    /**
     * Reads a file instead of connecting to Google Play, and never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        try {
            String path = System.getProperty("billing.products", "stubs/products.json");
            JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            List<ProductDetails> read = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                read.add(new ProductDetails(products.getJSONObject(i)));
            }
            catalogue = read;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        } catch (Exception e) {
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.ERROR, e.toString()));
        }
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Before a successful startConnection the catalogue is null and this throws
            // NullPointerException, unlike the library, which answers SERVICE_DISCONNECTED.
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams chosen = params.productDetailsParamsList.get(0);
        boolean known = false;
        for (ProductDetails.SubscriptionOfferDetails offer : chosen.productDetails.getSubscriptionOfferDetails()) {
            known |= offer.getOfferToken().equals(chosen.offerToken);
        }
        if (!known) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token: " + chosen.offerToken);
        }

        int responseCode = nextFlowResponseCode;
        int purchaseState = nextFlowPurchaseState;
        setNextFlowOutcome(BillingResponseCode.USER_CANCELED, Purchase.PurchaseState.UNSPECIFIED_STATE);
        List<Purchase> purchases = null;
        if (responseCode == BillingResponseCode.OK) {
            try {
                String token = UUID.randomUUID().toString();
                Purchase purchase = new Purchase(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productIds", new JSONArray().put(chosen.productDetails.getProductId()))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseToken", token)
                        .put("purchaseState", purchaseState)
                        .put("quantity", 1)
                        .put("acknowledged", false)
                        .put("autoRenewing", true));
                issuedPurchases.put(token, purchase);
                purchases = Collections.singletonList(purchase);
            } catch (JSONException e) {
                return new BillingResult(BillingResponseCode.ERROR, e.toString());
            }
        }
        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(responseCode, ""), purchases);
        // Returns OK for any known token, even when the flow ended cancelled or in error, and no
        // purchase screen is shown, unlike the library.
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = issuedPurchases.get(params.purchaseToken);
        try {
            if (purchase == null) {
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"));
                return;
            }
            purchase.acknowledge();
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
        } catch (JSONException e) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()));
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, whereas the library records these settings on the client.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }
}
