/*
 * Checks what game.start sets up and the small requests handled outside Parse and Facebook: helper
 * creation, the progress dialog, the network check, and Flurry ids and events. Flurry results are
 * read from FlurryAgent's public userId, events and lastParams, where each call adds an entry such
 * as "log LevelStart".
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.easyndk.classes.AndroidNDKHelper;
import com.flurry.android.FlurryAgent;
import com.renbetra.rainbowtail.common.RTCipher;
import com.renbetra.rainbowtail.helper.BillingHelper;
import com.renbetra.rainbowtail.helper.FacebookHelper;
import com.renbetra.rainbowtail.helper.MiscHelper;
import com.renbetra.rainbowtail.helper.NDKReceiver;
import com.renbetra.rainbowtail.helper.ParseHelper;
import com.renbetra.rainbowtail.helper.ReachabilityHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends GameTest {
    @Test
    public void startInitialisesEveryHelperAndRegistersTheReceiver() {
        assertTrue(AndroidNDKHelper.getNDKReceiver() instanceof NDKReceiver);
        assertNotNull(MiscHelper.getInstance());
        assertNotNull(ReachabilityHelper.getInstance());
        assertNotNull(FacebookHelper.getInstance());
        assertNotNull(ParseHelper.getInstance());
        // After start, BillingHelper must also hold its IabHelper, not just exist.
        assertNotNull(BillingHelper.getInstance().getIabHelper());
    }

    @Test
    public void progressDialogShowsThenIsDismissed() throws Exception {
        send("showProgressingUI", "{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        send("removeProgressingUI", "{}");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void networkCheckRepliesToTheCallbackName() throws Exception {
        send("isNetworkAvailable", "{CallbackName: 'onReachability'}");
        // The reply goes to the name given in CallbackName and, in this test setup, carries
        // REACHABLE as "NO".
        assertEquals("NO", await("onReachability").getString("REACHABLE"));
    }

    @Test
    public void flurryIdIsGivenOrGenerated() throws Exception {
        send("initFlurry", "{generateId: false, flurryId: 'given-id'}");
        assertEquals("given-id", FlurryAgent.userId);
        // With generateId false the given id is used, and nothing is sent back to be saved.
        assertFalse(sent("setAndSaveFlurryId"));
        send("initFlurry", "{generateId: true}");
        String id = await("setAndSaveFlurryId").getString("flurryId");
        // A generated id is 64 lowercase hex digits. It is sent back for saving and also set as
        // the Flurry user id.
        assertTrue(id.matches("[0-9a-f]{64}"));
        assertEquals(id, FlurryAgent.userId);
        // Checks RTCipher.md5 against the standard MD5 digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RTCipher.md5("abc".getBytes("utf-8")));
    }

    @Test
    public void flurryEventsCarryTheirParametersAsStrings() throws Exception {
        send("initFlurry", "{generateId: false, flurryId: 'events'}");
        send("logFlurryEvent", "{eventName: 'LevelStart', eventParams: {level: 3}}");
        assertEquals("log LevelStart", FlurryAgent.events.get(FlurryAgent.events.size() - 1));
        // Parameter values reach Flurry as strings, so level 3 becomes "3".
        assertEquals("3", FlurryAgent.lastParams.get("level"));
        send("startTimedFlurryEvent", "{eventName: 'Boss', eventParams: {boss: 'dragon'}}");
        assertEquals("timed Boss", FlurryAgent.events.get(FlurryAgent.events.size() - 1));
        send("endTimedFlurryEvent", "{eventName: 'Boss', eventParams: {}}");
        assertEquals("end Boss", FlurryAgent.events.get(FlurryAgent.events.size() - 1));
        int count = FlurryAgent.events.size();
        send("logFlurryEvent", "{eventName: 'NoParams'}");
        // An event without eventParams logs nothing.
        assertEquals(count, FlurryAgent.events.size());
    }
}
