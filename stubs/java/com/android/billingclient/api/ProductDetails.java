// Stand-in for Google Play Billing Library's ProductDetails (not served by any registry here).
// One product of the stand-in store's JSON catalogue (see BillingClient); each offer gets a token made from its ids.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {
    private final JSONObject json;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    /**
     * Built only from catalogue JSON, while the library's ProductDetails come from Google Play's
     * query response.
     */
    ProductDetails(JSONObject json) {
        this.json = json;
        JSONArray offerArray = json.optJSONArray("offers");
        for (int i = 0; offerArray != null && i < offerArray.length(); i++) {
            offers.add(new SubscriptionOfferDetails(getProductId(), offerArray.optJSONObject(i)));
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    /**
     * Package-private here; the library exposes getProductType publicly.
     */
    String getProductType() {
        return json.optString("type");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, JSONObject json) {
            this.json = json;
            // A readable token built from the ids, where Google Play issues opaque tokens. The
            // same ids always give the same token, and a missing offerId leaves the last part
            // empty, as in "gold_monthly:gold-monthly:".
            this.offerToken = productId + ":" + getBasePlanId() + ":" + json.optString("offerId");
            this.pricingPhases = new PricingPhases(json.optJSONArray("pricingPhases"));
        }

        public String getBasePlanId() {
            return json.optString("basePlanId");
        }

        public String getOfferId() {
            return json.has("offerId") ? json.optString("offerId") : null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            List<String> tags = new ArrayList<>();
            JSONArray tagArray = json.optJSONArray("offerTags");
            for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
                tags.add(tagArray.optString(i));
            }
            return tags;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phaseArray) {
            for (int i = 0; phaseArray != null && i < phaseArray.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phaseArray.optJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public int getBillingCycleCount() {
            return json.optInt("billingCycleCount");
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }
}
