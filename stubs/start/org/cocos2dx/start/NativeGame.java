// Stand-in for the native game (the C++ side, not in this repo), under Robolectric: it registers
// the Play Store stand-in as the billing service, starts AppActivity, sends the receiver its
// messages through the bridge as the native side does, keeps (and prints) what the app sends
// back, and answers the screen that the app last started for a result.
package org.cocos2dx.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;
import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class NativeGame {
    public static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    /** What the app sent to the native side, as "name {json}", oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public StandInPlayStore store;
    public AppActivity activity;

    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        store = new StandInPlayStore(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND, new ComponentName("com.android.vending", "StandInPlayStore"), store);
        AndroidNDKHelper.setNativeListener(new AndroidNDKHelper.NativeListener() {
            public void onMessage(String methodName, JSONObject params) {
                received.add(methodName + " " + params);
                System.out.println(methodName + " " + params);
            }
        });
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void send(String methodName, JSONObject params) {
        AndroidNDKHelper.ReceiveCppMessage(methodName, params);
        idle();
    }

    /** Answers the screen last started for a result (a purchase screen through the store); false when none is open. */
    public boolean answer(boolean ok, Intent data) throws Exception {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen == null) {
            return false;
        }
        int resultCode = ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (ok && StandInPlayStore.PURCHASE_SCREEN.equals(screen.intent.getAction())) {
            resultCode = store.answerPurchaseScreen(data);
        }
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        idle();
        return true;
    }

    /** Waits until nothing new has come for a second, 20 s at most. */
    public void awaitReplies() throws InterruptedException {
        long quietSince = System.currentTimeMillis(), end = quietSince + 20000;
        int seen = received.size();
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
            if (received.size() != seen) {
                seen = received.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }
}
