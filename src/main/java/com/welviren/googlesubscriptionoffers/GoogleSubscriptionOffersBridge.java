/*
 * Connects a Unity game to Google Play Billing for subscription offers, reporting every result
 * back as a message to one Unity object. Unity first calls fetchOffers with product IDs; it
 * connects the client if needed, queries subscription details, caches each ProductDetails by ID in
 * productCache and sends the offers back as a JSON array. purchaseOffer needs that cache, so it
 * only works for IDs from an earlier successful fetch; it launches the billing flow with the
 * chosen offer token. The outcome arrives later in the purchase listener set up in the
 * constructor, which sends pending, success, cancel or error messages and acknowledges completed
 * purchases.
 */
package com.welviren.googlesubscriptionoffers;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance wraps one BillingClient and one Activity; the fetch and purchase calls share the
 * client and the product cache, so they must use the same instance.
 */
public class GoogleSubscriptionOffersBridge {

    private static final String TAG = "SubscriptionOffersBridge";
    /**
     * Every UnitySendMessage call in this class targets this GameObject name, so the Unity scene
     * needs an object with this exact name and matching handler methods to receive any result.
     */
    private static final String UNITY_GAMEOBJECT_NAME = "SubscriptionOfferManager";
    private final BillingClient billingClient;
    private final Activity activity;
    /**
     * Filled by querySubscriptionOffers and read by purchaseOffer, keyed by product ID; a later
     * fetch overwrites entries with the same ID, and nothing in this class removes entries.
     */
    private final Map<String, ProductDetails> productCache = new HashMap<>();

    /**
     * The listener must be created before the client is built because the builder takes it; the
     * activity is kept for launchBillingFlow in purchaseOffer.
     */
    public GoogleSubscriptionOffersBridge(Activity activity) {
        this.activity = activity;

        // Receives the result of every billing flow: an OK code with a purchase list is handled
        // per purchase, anything else is turned into an error message for Unity.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            // An OK code with a null list falls through to the else branch, where the switch picks
            // "Success." and the result is still sent as OnPurchaseError.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    purchases != null) {
                for (Purchase purchase : purchases) {

                    // Read once and compared against PURCHASED below; the pending check reads the
                    // state again from the purchase.
                    int state = purchase.getPurchaseState();

                    //0 - Unknown
                    //1 - Purchased
                    //2 - Pending

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // Pending purchases send only the raw token string, not JSON, and skip
                        // both the success message and acknowledgement.
                        UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, "OnPurchasePending", purchase.getPurchaseToken());
                        continue;
                    }

                    // States other than PENDING and PURCHASED produce no message at all.
                    if(state == Purchase.PurchaseState.PURCHASED) {
                        purchase.getDeveloperPayload();
                        String orderId = purchase.getOrderId();
                        String originalJson = purchase.getOriginalJson();
                        String packageName = purchase.getPackageName();
                        List<String> productIds = purchase.getProducts();
                        // A purchase can hold several product IDs; each ID gets its own
                        // OnPurchaseSuccess message, and acknowledgePurchaseIfNeeded is called
                        // once per ID for the same purchase.
                        for (String productId : productIds) {
                            // The purchase time is epoch milliseconds; it is converted to a
                            // date-time in the device's default time zone and the zone is then
                            // dropped, so the strings sent to Unity carry no offset.
                            LocalDateTime purchaseDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(purchase.getPurchaseTime()), ZoneId.systemDefault());
                            LocalDateTime expirationDate = purchaseDate;

                            // The expiration is derived only from a substring of the product ID:
                            // "monthly" adds one month, otherwise "yearly" adds one year,
                            // otherwise it equals the purchase date. An ID containing both words
                            // gets one month since "monthly" is checked first. plusMonths clamps
                            // to the month's end, so a purchase on the 31st followed by a 30-day
                            // month expires on the 30th.
                            if(productId.indexOf("monthly") != -1) {
                                expirationDate = purchaseDate.plusMonths(1);
                            } else if(productId.indexOf("yearly") != -1) {
                                expirationDate = purchaseDate.plusYears(1);
                            }

                            String purchaseToken = purchase.getPurchaseToken();
                            int quantity = purchase.getQuantity();
                            boolean isAcknowledged = purchase.isAcknowledged();
                            boolean isAutoRenewing = purchase.isAutoRenewing();
                            boolean isSuspended = purchase.isSuspended();
            
            
                            Log.d(TAG, "orderId = " + orderId);
                            Log.d(TAG, "packageName = " + packageName);
                            Log.d(TAG, "productId = " + productId);
                            Log.d(TAG, "purchaseState = " + Integer.toString(state));
                            Log.d(TAG, "quantity = " + Integer.toString(quantity));
                            Log.d(TAG, "isAcknowledged = " + isAcknowledged);
                            Log.d(TAG, "isAutoRenewing = " + isAutoRenewing);
                            Log.d(TAG, "isSuspended = " + isSuspended);
                            Log.d(TAG, "originalJson = " + originalJson);

                            // Now we call C# with that JSON message
                            // JSON object has these properties:
                            //{
                            //  "productId": "<product id>"
                            //  "transactionId": "<transaction id>"
                            //  "originalTransactionId": "<original transaction id>"
                            //  "purchaseDate": "<purchase date time>"
                            //  "expirationDate": "<expiration date time>"
                            //  "offerID": "<offer id>"
                            //  "offerType": <offer type>
                            //  "purchaseToken": "<token>"
                            //  "originalJsonString": "<original json string from purchase>"
                            //}
                            try {
                                // Both transaction fields take the same order ID, and offerID and
                                // offerType are fixed values for every purchase rather than read
                                // from the purchase.
                                JSONObject purchaseResultJsonObject = new JSONObject();
                                purchaseResultJsonObject.put("productId", productId);
                                purchaseResultJsonObject.put("transactionId", orderId);
                                purchaseResultJsonObject.put("originalTransactionId", orderId);
                                // LocalDateTime.toString gives ISO-8601 local form such as
                                // yyyy-MM-ddTHH:mm, with seconds and fractions appended only when
                                // they are nonzero, so the Unity parser must accept all three
                                // lengths.
                                purchaseResultJsonObject.put("purchaseDate", purchaseDate.toString());
                                purchaseResultJsonObject.put("expirationDate", expirationDate.toString());
                                purchaseResultJsonObject.put("offerID", "<unknown offer id>");
                                purchaseResultJsonObject.put("offerType", 0);
                                purchaseResultJsonObject.put("purchaseToken", purchaseToken);
                                purchaseResultJsonObject.put("originalJsonString", purchase.getOriginalJson());
                                UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, "OnPurchaseSuccess", purchaseResultJsonObject.toString());
                            } catch (JSONException e) {
                                // On a JSON failure Unity still gets OnPurchaseSuccess, but with
                                // an empty string, and acknowledgement still runs after the catch.
                                Log.e(TAG, "Error creating JSON purchase result data", e);
                                UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, "OnPurchaseSuccess", "");
                            }

                            // Acknowledge the purchase if it hasn't already been acked.
                            acknowledgePurchaseIfNeeded(purchase);
                        }
                    }
                }
            } else {
                // Kept for any response code the switch does not list.
                String errorString = "<unknown error>";
                // Maps each Billing Library response code to readable text that becomes the
                // context of the OnPurchaseError message.
                switch(billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        errorString = "The requested feature is not supported by the Play Store on the current device.";
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        errorString = "The app is not connected to the Play Store service via the Google Play Billing Library.";
                        break;
                    // Reached only when the code is OK but the purchase list is null, as noted at
                    // the if above.
                    case BillingClient.BillingResponseCode.OK:
                        errorString = "Success.";
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        // Notify Unity side of purchase canceled by user
                        SendErrorToUnity("OnPurchaseCancelled", "OnPurchaseCancelled", "Transaction was canceled by the user.");
                        // Returns so that a user cancel sends only OnPurchaseCancelled and not
                        // OnPurchaseError as well.
                        return;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        errorString = "The service is currently unavailable.";
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        errorString = "A user billing error occurred during processing.";
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        errorString = "The requested product is not available for purchase.";
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        errorString = "Error resulting from incorrect usage of the API.";
                        break;
                    case BillingClient.BillingResponseCode.ERROR:
                        errorString = "Fatal error during the API action.";
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        errorString = "The purchase failed because the item is already owned.";
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        errorString = "Requested action on the item failed since it is not owned by the user.";
                        break;
                    case BillingClient.BillingResponseCode.NETWORK_ERROR:
                        errorString = "A network error occurred during the operation.";
                        break;
                }
                // The error field repeats the callback name and the context holds the text chosen
                // above.
                SendErrorToUnity("OnPurchaseError", "OnPurchaseError", errorString);
            }};

        // Build BillingClient instance here
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener) // Set our new listener
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * Define the AcknowledgePurchaseResponseListener here
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        // The acknowledgement result is only logged; Unity gets no message, so a failed
        // acknowledgement is visible only in the log.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchase acknowledged successfully");
        } else {
            Log.e(TAG, "Purchase acknowledgement failed: " + billingResult.getDebugMessage() + " (code " + billingResult.getResponseCode() + ")");
        }
    };

    /**
     * Acknowledges a purchase if it hasn't been acknowledged yet.
     * @param purchase The purchase to acknowledge.
     */
    public void acknowledgePurchaseIfNeeded(Purchase purchase) {
        // Skips pending purchases and ones already acknowledged, so calling it repeatedly for an
        // acknowledged purchase does nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {

            Log.d(TAG, "Acknowledging purchase for " + purchase.getPackageName());

            // Acknowledge the purchase
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // Runs asynchronously; the result is reported to acknowledgePurchaseResponseListener,
            // not returned here.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * The first step in the purchase flow.
     * Start a connection and upon success, query product details.
     * @param productIds The product IDs to fetch.
     */
    public void fetchOffers(final String[] productIds) {
        // Entry point for Unity; both branches end in querySubscriptionOffers, either at once or
        // after the connection callback reports OK.
        if (!billingClient.isReady()) {
            // If the client is not connected, start the connection process.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // When setup is finished, query the products.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySubscriptionOffers(productIds);
                    } else {
                        // Unlike the other fetch errors, the error field here is descriptive text
                        // and the context is just the numeric response code.
                        SendErrorToUnity("OnFetchProductsError", "BillingClient setup failed", Integer.toString(billingResult.getResponseCode()));
                    }
                }

                // Nothing is sent to Unity on disconnect; a fetch in progress is not retried here.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } else {
            // The client is already connected, so just query products.
            querySubscriptionOffers(productIds);
        }
    }

    /**
     * Triggers querying products once BillingClient is ready.
     * @param productIds The product IDs to query.
     */
    private void querySubscriptionOffers(final String[] productIds) {
        // One entry per requested ID, and every ID is queried as a subscription, so one-time
        // product IDs return no details here.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // Results arrive in the listener below; this method returns before any message is sent to
        // Unity.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
            new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    // Read before the response code is checked; the check below covers both a
                    // failed code and a null or empty list.
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                    // Any of the three failures sends one OnFetchProductsError carrying the
                    // response code, so an OK code with no products is reported with the OK code
                    // in the text.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                        productDetailsList == null ||
                        productDetailsList.isEmpty()) {
                        SendErrorToUnity("OnFetchProductsError", "OnFetchProductsError", "Products Not Found or Error Code returned: " + Integer.toString(billingResult.getResponseCode()));
                        return;
                    }

                    JSONArray returnedProductsJsonArray = new JSONArray();
                    // Every returned product is cached before its offers are checked, so a product
                    // with no offers can still be passed to purchaseOffer.
                    for (ProductDetails productDetails : productDetailsList) {
                        String productId = productDetails.getProductId();

                        // Most importantly, cache the details for the next step.
                        productCache.put(productId, productDetails);

                        String productName = productDetails.getName();
                        String productDescription = productDetails.getDescription();
                        String productTitle = productDetails.getTitle();
                        Log.d(TAG, "Found product: " + productName + ", " + productTitle + ", " + productDescription);

                        // Iterate in case there are multiple offers to choose from.
                        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                        // Products without offers add nothing to the JSON array; if none have
                        // offers the array stays empty and the error at the end is sent.
                        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
                            continue;
                        }

                        // Create a JSON object for each offer.
                        for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                            // Create the JSON object for the offer details that will be returned to the Unity JSON message.
                            // Our product objects will now have these properties:
                            // {
                            //   "productId": "<product id>", // From the product object
                            //   "name": "<name>" // From the product object
                            //   "description": "<description>" // From the product object
                            //   "title": "<title>" // From the product object
                            //   "basePlanId": "<base plan id>" // From the subscription offer object
                            //   "offerToken": "<offer token>" // From the subscription offer object - used to make a purchase
                            //   "offerId": "<offer id>" // From the subscription offer object
                            //   "offerTags": "<tags separated by commas>" // From the subscription offer object
                            //   "pricingPhases": "<pricing phases>" // From the subscription offer object
                            //   "formattedPrice": "<formatted price>" // Parsed from the first pricing phase - friendly display price
                            // An example object might look like this:
                            // {
                            //   "productId": "Example_MonthlyGold",
                            //   "name": "Monthly Gold",
                            //   "description": "Monthly Gold",
                            //   "basePlanId": "monthly-gold",
                            //   "offerToken": "abc123",
                            //   "offerId": "monthly-gold",
                            //   "offerTags": "monthly,gold",
                            //   "pricingPhases": [
                            //   {
                            //    "billingCycleCount": 30,
                            //    "billingPeriod": "P1M",
                            //    "formattedPrice": "$9.99",
                            //    "priceAmountMicros": 9990000,
                            //    "currencyCode": "USD"
                            //   },...additional pricing phases...
                            // }
                            try {
                                // One JSON object per offer, so a product with two offers gives
                                // two array entries that share productId, name, description and
                                // title but differ in offerToken.
                                JSONObject productOfferJsonObject = new JSONObject();
                                productOfferJsonObject.put("productId", productId);
                                productOfferJsonObject.put("name", productName);
                                productOfferJsonObject.put("description", productDescription);
                                productOfferJsonObject.put("title", productTitle);
                                productOfferJsonObject.put("basePlanId", offerDetails.getBasePlanId());
                                productOfferJsonObject.put("offerToken", offerDetails.getOfferToken());
                                productOfferJsonObject.put("offerId", offerDetails.getOfferId());
                                Log.d(TAG, "Found offerId = " + offerDetails.getOfferId());

                                List<String> offerTags = offerDetails.getOfferTags();
                                // The offerTags key is left out when there are no tags; tags
                                // ["monthly","gold"] become "monthly,gold".
                                if(!offerTags.isEmpty()) {
                                    String offerTagsString = String.join(",", offerTags);
                                    productOfferJsonObject.put("offerTags", offerTagsString);
                                }

                                // formattedPrice is copied from the first pricing phase for
                                // display; when the list is empty both formattedPrice and
                                // pricingPhases are left out of the object.
                                if(!offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                                    productOfferJsonObject.put("formattedPrice", offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());

                                    JSONArray pricingPhases = new JSONArray();
                                    for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                                        JSONObject pricingPhaseJsonObject = new JSONObject();
                                        pricingPhaseJsonObject.put("billingCycleCount", pricingPhase.getBillingCycleCount());
                                        pricingPhaseJsonObject.put("billingPeriod", pricingPhase.getBillingPeriod());
                                        pricingPhaseJsonObject.put("formattedPrice", pricingPhase.getFormattedPrice());
                                        // Price in micro-units, so 9990000 stands for 9.99 in the
                                        // phase's currency.
                                        pricingPhaseJsonObject.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
                                        pricingPhaseJsonObject.put("currencyCode", pricingPhase.getPriceCurrencyCode());
                                        pricingPhases.put(pricingPhaseJsonObject);
                                    }

                                    productOfferJsonObject.put("pricingPhases", pricingPhases);
                                }

                                returnedProductsJsonArray.put(productOfferJsonObject);
                            } catch(JSONException e) {
                                // Only the offer being built is dropped; the loop continues with
                                // the remaining offers.
                                Log.e(TAG, "Error parsing JSON", e);
                            }
                        }
                    }

                    // Send the message back to Unity.
                    if(returnedProductsJsonArray.length() > 0) {
                        // All offers from all products go out in one message as a single JSON
                        // array string.
                        UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, "OnProductsFetched", returnedProductsJsonArray.toString());
                    } else {
                        // This may occur if the ProductIDs from Unity do not match to any ProductID from Google Play Store
                        SendErrorToUnity("OnFetchProductsError", "OnFetchProductsError", "No Offers mapping to those Products");
                    }
                }
            }
        );
    }

    /**
     * Wraps an error as a JSON object with "error" and "context" keys and sends it to the given
     * Unity method; if building the JSON fails, Unity gets nothing and only the log shows it.
     */
    private void SendErrorToUnity(String callback, String error, String context) {
        try {
            JSONObject errorResultJsonObject = new JSONObject();
            errorResultJsonObject.put("error", error);
            errorResultJsonObject.put("context", context);
            UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, callback, errorResultJsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON error data", e);
        }
    }

    /**
     * The offer token should come from an offerToken sent by an earlier OnProductsFetched message
     * for this product, since the details come from the cache that fetch fills.
     */
    public void purchaseOffer(String productId, String offerToken) {
        // Retrieve the cached ProductDetails
        ProductDetails productDetails = productCache.get(productId);
        // Without cached details no flow can be built; this error goes out as plain text, not as
        // the JSON object SendErrorToUnity builds.
        if (productDetails == null) {
            UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, "OnPurchaseError", "Product not cached. Call fetchOffers first.");
            return;
        }

        // Build the parameters for the purchase flow
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // Required
                        .setProductDetails(productDetails)
                        // Provide the chosen offer token for the subscription, from Offer Details.
                        .setOfferToken(offerToken)
                        .build();

        // The flow buys exactly one product with the chosen offer.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        // This code only says whether the flow could be launched; the purchase outcome arrives
        // later in the listener set up in the constructor.
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // A launch failure is sent as plain text with the numeric code appended, not as a JSON
            // error object.
            UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME, "OnPurchaseError", "Error launching BillingClient flow: " + Integer.toString(responseCode));
        }
    }
}
