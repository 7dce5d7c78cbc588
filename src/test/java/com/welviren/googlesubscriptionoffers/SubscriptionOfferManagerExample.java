package com.welviren.googlesubscriptionoffers;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the part of Unity's C# side (its GameObject SubscriptionOfferManager): creates the bridge with the game's
 * Activity, fetches the products that -Dproducts lists, then buys the first fetched offer of the product -Dbuy names.
 * mvn -q test -Dtest=SubscriptionOfferManagerExample -Dproducts=ID,ID -Dbuy=ID
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionOfferManagerExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSubscriptionOffersBridge bridge = new GoogleSubscriptionOffersBridge(activity);

        String products = System.getProperty("products", "");
        bridge.fetchOffers(products.isEmpty() ? new String[0] : products.split(","));

        String buy = System.getProperty("buy");
        if (buy == null) {
            return;
        }
        String offerToken = "";
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals("OnProductsFetched")) {
                JSONArray offers = new JSONArray(message[2]);
                for (int i = offers.length() - 1; i >= 0; i--) {
                    if (offers.getJSONObject(i).getString("productId").equals(buy)) {
                        offerToken = offers.getJSONObject(i).getString("offerToken");
                    }
                }
            }
        }
        bridge.purchaseOffer(buy, offerToken);
    }
}
