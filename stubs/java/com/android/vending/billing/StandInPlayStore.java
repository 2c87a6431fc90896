// Stand-in for the Play Store's billing service (a billing service is not rebuilt). It sells what
// its host put in its catalogue and answers unpaid: its purchase screen comes back canceled
// unless a test's own call to payNextPurchase() says otherwise. It signs with a key of its own,
// not the real store's, so its signatures don't verify against the app's key.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInPlayStore extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair ownKey;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private String onScreen = null;
    private boolean payNext = false;

    public StandInPlayStore(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        ownKey = generator.generateKeyPair();
    }

    public void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    /** A test's own call: the next purchase screen is paid. */
    public void payNextPurchase() {
        payNext = true;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (catalogue.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", catalogue.get(sku)).toString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The Play Store puts a RESPONSE_CODE in its replies. This reply, that of getPurchases and
        // a successful getBuyIntent hold none, and each detail holds only productId, type and
        // price.
        Bundle reply = new Bundle();
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!catalogue.containsKey(sku) || owned.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", owned.containsKey(sku) ? ITEM_ALREADY_OWNED : ITEM_UNAVAILABLE);
            return reply;
        }
        try {
            onScreen = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /** The purchase screen closes: fills its result data and gives its result code. */
    public int answerPurchaseScreen(Intent data) throws Exception {
        String purchase = onScreen;
        boolean paid = payNext && purchase != null;
        onScreen = null;
        payNext = false;
        if (!paid) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        owned.put(new JSONObject(purchase).getString("productId"), purchase);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        return Activity.RESULT_OK;
    }

    /**
     * apiVersion, packageName, type and the continuation token are all ignored, and every owned
     * purchase comes back in one reply.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (String purchase : owned.values()) {
                signatures.add(sign(purchase));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle reply = new Bundle();
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            // Finds the purchase by the quoted token appearing anywhere in its JSON, not only in
            // purchaseToken.
            if (purchase.getValue().contains("\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(ownKey.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
