/*
 * Robolectric tests that drive GoogleSubscriptionOffersBridge against the billing and Unity stubs
 * and check what it sends to Unity's SubscriptionOfferManager object. Each test calls fetchOffers
 * or purchaseOffer and then reads UnityPlayer.messages, a static list that each test and step
 * clears first so that onlyMessage can demand exactly one message. A purchase needs an earlier
 * fetch, which caches the product and supplies the offer token. BillingClient.setNextFlowOutcome
 * must be called just before purchaseOffer, because the stub resets the outcome after every flow.
 */
package com.welviren.googlesubscriptionoffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric provides a working Activity and captures android.util.Log output in ShadowLog, which
 * the acknowledgement test reads.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSubscriptionOffersBridgeTest {

    private GoogleSubscriptionOffersBridge bridge;

    @Before
    public void createBridge() {
        // The message list is static and outlives each test, so without this step a test would see
        // earlier messages and fail onlyMessage's size check.
        UnityPlayer.messages.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new GoogleSubscriptionOffersBridge(activity);
    }

    /** The one message Unity received, checked to be sent to the manager with the given method. */
    private String onlyMessage(String method) {
        // Demanding exactly one message also catches a call that reports both a success and an
        // error.
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals("SubscriptionOfferManager", UnityPlayer.messages.get(0)[0]);
        assertEquals(method, UnityPlayer.messages.get(0)[1]);
        return UnityPlayer.messages.get(0)[2];
    }

    /** Fetches the products, then buys the offer at that index of OnProductsFetched's array. */
    private String buy(String productId, int offer, int responseCode, int purchaseState, String method) throws Exception {
        bridge.fetchOffers(new String[] {productId});
        // The offer index counts across the flat array of every fetched product's offers, and the
        // token is taken from the bridge's report instead of being built here.
        String offerToken = new JSONArray(onlyMessage("OnProductsFetched")).getJSONObject(offer).getString("offerToken");
        // Drops the fetch message so that onlyMessage below sees only the purchase outcome.
        UnityPlayer.messages.clear();
        // Must come right before purchaseOffer, because the stub's flow uses this outcome once and
        // then returns to USER_CANCELED.
        BillingClient.setNextFlowOutcome(responseCode, purchaseState);
        bridge.purchaseOffer(productId, offerToken);
        return onlyMessage(method);
    }

    @Test
    public void fetchOffersSendsOneObjectPerOffer() throws Exception {
        // vip_pass has no offers, so the three objects are gold_monthly's two offers (the intro
        // offer at index 1) and gold_yearly's one offer at index 2.
        bridge.fetchOffers(new String[] {"gold_monthly", "gold_yearly", "vip_pass"});

        JSONArray offers = new JSONArray(onlyMessage("OnProductsFetched"));
        assertEquals(3, offers.length());
        JSONObject intro = offers.getJSONObject(1);
        assertEquals("gold_monthly", intro.getString("productId"));
        assertEquals("Gold Monthly", intro.getString("name"));
        assertEquals("Gold Monthly (Example Game)", intro.getString("title"));
        assertEquals("Gold membership, renewed every month", intro.getString("description"));
        assertEquals("gold-monthly", intro.getString("basePlanId"));
        assertEquals("gold-monthly-intro", intro.getString("offerId"));
        assertNotNull(intro.getString("offerToken"));
        // Offer tags arrive as one comma-joined string, not as a JSON array.
        assertEquals("monthly,intro", intro.getString("offerTags"));
        // The top-level price $0.99 differs from the second phase's $4.99, so it is not taken from
        // the last phase.
        assertEquals("$0.99", intro.getString("formattedPrice"));
        JSONArray phases = intro.getJSONArray("pricingPhases");
        assertEquals(2, phases.length());
        assertEquals("$4.99", phases.getJSONObject(1).getString("formattedPrice"));
        // 4990000 micros is 4.99 in the currency, since a micro is one millionth.
        assertEquals(4990000, phases.getJSONObject(1).getLong("priceAmountMicros"));
        // The catalogue's priceCurrencyCode is reported under the key currencyCode.
        assertEquals("USD", phases.getJSONObject(1).getString("currencyCode"));
        assertEquals("gold_yearly", offers.getJSONObject(2).getString("productId"));
    }

    @Test
    public void fetchOffersReportsUnknownProductsAndProductsWithoutOffers() throws Exception {
        // The stub answers an unknown id with OK and an empty list, so the message ends in code 0.
        bridge.fetchOffers(new String[] {"no_such_product"});
        assertEquals("Products Not Found or Error Code returned: 0",
                new JSONObject(onlyMessage("OnFetchProductsError")).getString("context"));

        UnityPlayer.messages.clear();
        // vip_pass exists but has no subscription offers, and that gives a different error from an
        // unknown product.
        bridge.fetchOffers(new String[] {"vip_pass"});
        assertEquals("No Offers mapping to those Products",
                new JSONObject(onlyMessage("OnFetchProductsError")).getString("context"));
    }

    @Test
    public void fetchOffersReportsFailedBillingSetup() throws Exception {
        // A missing catalogue file makes the stub's startConnection fail. The bridge was built
        // before this property was set, so it must connect during fetchOffers. The finally block
        // clears the property so later tests read the default catalogue even if fetchOffers
        // throws.
        System.setProperty("billing.products", "no/such/catalogue.json");
        try {
            bridge.fetchOffers(new String[] {"gold_monthly"});
        } finally {
            System.clearProperty("billing.products");
        }
        JSONObject error = new JSONObject(onlyMessage("OnFetchProductsError"));
        assertEquals("BillingClient setup failed", error.getString("error"));
        // context holds the setup response code as decimal text, here "6" for ERROR.
        assertEquals(Integer.toString(BillingClient.BillingResponseCode.ERROR), error.getString("context"));
    }

    @Test
    public void paidPurchaseSucceedsAndIsAcknowledged() throws Exception {
        // OK with PURCHASED makes the stub hand the bridge an unacknowledged, purchased purchase
        // of gold_monthly's first offer.
        JSONObject result = new JSONObject(buy("gold_monthly", 0,
                BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED, "OnPurchaseSuccess"));

        assertEquals("gold_monthly", result.getString("productId"));
        LocalDateTime purchaseDate = LocalDateTime.parse(result.getString("purchaseDate"));
        // Both dates are ISO local date-times, and the expiry is exactly one calendar month after
        // the purchase.
        assertEquals(purchaseDate.plusMonths(1), LocalDateTime.parse(result.getString("expirationDate")));
        JSONObject original = new JSONObject(result.getString("originalJsonString"));
        // transactionId is the purchase's orderId, and both values are checked against the
        // purchase JSON the bridge forwards.
        assertEquals(original.getString("orderId"), result.getString("transactionId"));
        assertEquals(original.getString("purchaseToken"), result.getString("purchaseToken"));
        // The stub acknowledges only tokens it issued, so this log line shows the bridge
        // acknowledged the purchase it just received.
        assertTrue(ShadowLog.getLogsForTag("SubscriptionOffersBridge").stream()
                .anyMatch(log -> log.msg.equals("Purchase acknowledged successfully")));
    }

    @Test
    public void yearlyPurchaseExpiresAfterOneYear() throws Exception {
        JSONObject result = new JSONObject(buy("gold_yearly", 0,
                BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED, "OnPurchaseSuccess"));

        LocalDateTime purchaseDate = LocalDateTime.parse(result.getString("purchaseDate"));
        // The yearly product expires one year out, so the length depends on the product bought and
        // is not fixed.
        assertEquals(purchaseDate.plusYears(1), LocalDateTime.parse(result.getString("expirationDate")));
    }

    @Test
    public void purchaseEndsCancelledPendingOrInError() throws Exception {
        // USER_CANCELED makes the stub report no purchases. The body of the cancelled message is
        // not checked.
        buy("gold_monthly", 1, BillingClient.BillingResponseCode.USER_CANCELED,
                Purchase.PurchaseState.UNSPECIFIED_STATE, "OnPurchaseCancelled");

        UnityPlayer.messages.clear();
        String token = buy("gold_monthly", 1, BillingClient.BillingResponseCode.OK,
                Purchase.PurchaseState.PENDING, "OnPurchasePending");
        assertTrue(!token.isEmpty());

        UnityPlayer.messages.clear();
        // The bridge turns NETWORK_ERROR (12) into a sentence in context instead of the bare code.
        JSONObject error = new JSONObject(buy("gold_monthly", 1, BillingClient.BillingResponseCode.NETWORK_ERROR,
                Purchase.PurchaseState.UNSPECIFIED_STATE, "OnPurchaseError"));
        assertEquals("A network error occurred during the operation.", error.getString("context"));
    }

    @Test
    public void purchaseNeedsAFetchedProductAndOneOfItsOffers() throws Exception {
        // Before any fetch no product is cached, and the error is a plain string, not JSON.
        bridge.purchaseOffer("gold_monthly", "");
        assertEquals("Product not cached. Call fetchOffers first.", onlyMessage("OnPurchaseError"));

        UnityPlayer.messages.clear();
        bridge.fetchOffers(new String[] {"gold_monthly", "gold_yearly"});
        // Index 2 is gold_yearly's only offer, so this token belongs to a different product.
        String yearlyToken = new JSONArray(onlyMessage("OnProductsFetched")).getJSONObject(2).getString("offerToken");
        UnityPlayer.messages.clear();
        bridge.purchaseOffer("gold_monthly", yearlyToken);
        // The stub rejects a token that is not among the chosen product's offers with
        // DEVELOPER_ERROR (5), and the bridge appends that code.
        assertEquals("Error launching BillingClient flow: 5", onlyMessage("OnPurchaseError"));
    }
}
