/*
 * Base of every test here. send passes a request name and JSON params to the app through game, and
 * the app's own messages collect in game.received as "name params" strings. await and sent scan
 * that list, and await removes what it finds. done and rows poll Parse tasks and queries until
 * they finish. startApp runs before each test and must clear the helper singletons and Parse
 * before game.start; otherwise the new app would reuse state left by the last test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.fail;

import android.content.Intent;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.renbetra.rainbowtail.helper.BillingHelper;
import com.renbetra.rainbowtail.helper.FacebookHelper;
import com.renbetra.rainbowtail.helper.FlurryHelper;
import com.renbetra.rainbowtail.helper.MiscHelper;
import com.renbetra.rainbowtail.helper.NDKReceiver;
import com.renbetra.rainbowtail.helper.ParseHelper;
import com.renbetra.rainbowtail.helper.ReachabilityHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import bolts.Task;

import org.cocos2dx.start.NativeGame;
import org.cocos2dx.start.StartGame;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app afresh for each test (Robolectric keeps static fields between tests) and plays
 * the native side through NativeGame. Ids and seasons carry RUN, so data left on the Parse server
 * by earlier runs is not seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * The current time in milliseconds modulo 100000000 keeps at most eight digits, e.g.
     * 1234567890123 gives "67890123", so SEASON below always fits in an int.
     */
    static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L);
    static final int SEASON = Integer.parseInt(RUN);
    final NativeGame game = new NativeGame();

    @Before
    public void startApp() throws Exception {
        // Clearing each helper's _inst lets the app build fresh helpers when it starts.
        reset(NDKReceiver.class, MiscHelper.class, ReachabilityHelper.class, FacebookHelper.class, BillingHelper.class, ParseHelper.class, FlurryHelper.class);
        // Parse.destroy is not public, so it is called through reflection to clear Parse's static
        // setup before game.start initialises Parse again.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        game.start();
    }

    static void reset(Class<?>... helpers) throws Exception {
        for (Class<?> helper : helpers) {
            // Each class given must declare a static _inst field. Otherwise getDeclaredField
            // throws NoSuchFieldException, and set(null, null) works only on a static field.
            Field inst = helper.getDeclaredField("_inst");
            inst.setAccessible(true);
            inst.set(null, null);
        }
    }

    void send(String methodName, String json) throws Exception {
        game.send(methodName, new JSONObject(json));
    }

    static Intent extras(String json) throws Exception {
        return StartGame.extras(new JSONObject(json));
    }

    /**
     * Checks without removing, unlike await. The trailing space keeps "onInvite" from matching
     * "onInviteDidFail".
     */
    boolean sent(String methodName) {
        synchronized (game.received) {
            for (String message : game.received) {
                if (message.startsWith(methodName + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Takes the first message of that name that the app sent, waiting for it; its params may be null. */
    JSONObject await(String methodName) throws Exception {
        // Polls every 5 ms for up to 20 seconds and calls game.idle() between scans.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            synchronized (game.received) {
                for (String message : game.received) {
                    if (message.startsWith(methodName + " ")) {
                        // Removing inside the for-each is fine only because the method returns at
                        // once, before the iterator moves on.
                        game.received.remove(message);
                        String params = message.substring(methodName.length() + 1);
                        return params.equals("null") ? null : new JSONObject(params);
                    }
                }
            }
            game.idle();
        }
        // After the deadline the test fails; the return below only satisfies the compiler.
        fail("the app sent no " + methodName);
        return null;
    }

    /** Signs in through the Facebook login screen; gives the player's Facebook id. */
    String signIn(String name) throws Exception {
        String id = RUN + name;
        send("loginFacebook", "{}");
        // The same name always gives the same id, RUN plus name, within a run.
        game.answer(true, extras("{id: '" + id + "', name: '" + name + "', access_token: 'token-" + id + "'}"));
        if (!await("loginFacebookProcessed").getBoolean("success")) {
            fail("sign-in failed");
        }
        return id;
    }

    <T> T done(Task<T> task) throws Exception {
        // Waits up to 20 seconds. A task still unfinished then is not failed here; getResult()
        // just gives its result as it stands.
        for (long end = System.currentTimeMillis() + 20000; !task.isCompleted() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            game.idle();
        }
        if (task.isFaulted()) {
            throw task.getError();
        }
        return task.getResult();
    }

    /** Saves a row as the game's server would. */
    void seed(String className, String json) throws Exception {
        ParseObject row = new ParseObject(className);
        JSONObject values = new JSONObject(json);
        // keys() gives an Iterator, so the method reference turns it into an Iterable for the
        // for-each.
        for (String key : (Iterable<String>) values::keys) {
            row.put(key, values.get(key));
        }
        done(row.saveInBackground());
    }

    /** The rows of the query once there are at least count of them (rows saved without a reply). */
    List<ParseObject> rows(ParseQuery<ParseObject> query, int count) throws Exception {
        List<ParseObject> rows = done(query.findInBackground());
        // Queries again every 50 ms for up to 10 seconds. After that it returns what it has,
        // possibly fewer than count, and the caller's assertion catches the shortfall.
        for (long end = System.currentTimeMillis() + 10000; rows.size() < count && System.currentTimeMillis() < end; Thread.sleep(50)) {
            rows = done(query.findInBackground());
        }
        return rows;
    }
}
