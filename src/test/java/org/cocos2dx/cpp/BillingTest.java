/*
 * Drives in-app billing through the store held in game.store: product prices, the dialog shown
 * when billing cannot be bound, and purchases that go unpaid or whose signature fails. game.answer
 * closes the purchase screen, and owned() reads back what the store still holds, so a purchase
 * that was not consumed stays listed.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.renbetra.rainbowtail.helper.BillingHelper;

import java.util.Arrays;

import org.cocos2dx.start.NativeGame;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends GameTest {
    @Test
    public void productsComeWithThePricesOfTheStore() throws Exception {
        game.store.addProduct("gems", "THB35.00");
        send("queryForProducts", "{productIds: ['gems', 'unknown']}");
        JSONObject reply = await("afterProductsLoaded");
        assertTrue(reply.getBoolean("success"));
        // The store's "THB35.00" comes back as "35", and "unknown", which is not in the catalogue,
        // gets no key at all.
        assertEquals("35", reply.getString("gems"));
        assertFalse(reply.has("unknown"));
    }

    @Test
    public void withoutAStoreTheNoInternetDialogReportsFailure() throws Exception {
        // Making the billing bind action unbindable, then clearing and re-creating BillingHelper,
        // makes it bind again after startApp, and this time the bind fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(NativeGame.BILLING_BIND.getAction());
        reset(BillingHelper.class);
        BillingHelper.init(game.activity);
        send("queryForProducts", "{productIds: ['gems']}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet", shadowOf(dialog).getTitle());
        // No reply is sent while the dialog is open; only pressing its neutral button sends the
        // failure.
        assertFalse(sent("afterProductsLoaded"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(await("afterProductsLoaded").getBoolean("success"));
    }

    @Test
    public void unpaidAndUnverifiedPurchasesAreRefused() throws Exception {
        game.store.addProduct("gems", "THB35.00");
        send("purchaseProduct", "{productId: 'gems'}");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // payNextPurchase has not been called yet, so this purchase goes unpaid; the loading
        // dialog closes anyway.
        assertTrue(game.answer(true, new Intent()));
        assertFalse(loading.isShowing());

        game.store.payNextPurchase();
        send("purchaseProduct", "{productId: 'gems'}");
        assertTrue(loading.isShowing());
        assertTrue(game.answer(true, new Intent()));
        assertFalse(loading.isShowing());
        // Waiting for replies first makes the absence below meaningful. The paid purchase whose
        // signature does not verify is neither reported nor consumed, so it stays owned.
        game.awaitReplies();
        assertFalse(sent("afterProductPurchased"));
        assertEquals(Arrays.asList("gems"), owned());
    }

    @Test
    public void ownedPurchasesThatDoNotVerifyAreNotConsumed() throws Exception {
        game.store.addProduct("gems", "THB35.00");
        send("queryForOwnedProducts", "{productIds: ['gems']}");
        game.awaitReplies();
        // Nothing is owned yet, so the query sends nothing.
        assertFalse(sent("afterProductPurchased"));

        game.store.payNextPurchase();
        send("purchaseProduct", "{productId: 'gems'}");
        game.answer(true, new Intent());
        send("queryForOwnedProducts", "{productIds: ['gems']}");
        game.awaitReplies();
        assertFalse(sent("afterProductPurchased"));
        assertEquals(Arrays.asList("gems"), owned());
    }

    /**
     * Lists the product ids the store still counts as owned, for the package and type the app buys
     * in.
     */
    private Object owned() {
        return game.store.getPurchases(3, "com.renbetra.rainbowtail", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }
}
