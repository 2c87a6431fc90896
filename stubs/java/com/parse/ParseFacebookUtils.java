// Stand-in for Parse's Facebook glue (it needs the real Facebook SDK), on the real Parse SDK.
// The login starts the Facebook login screen for a result; an OK result carries the Facebook
// "id", "name" and "access_token", which sign the user in to the project's Parse server.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static LogInCallback pendingLogIn = null;

    /**
     * Empty here; the real initialize sets up the Facebook SDK and Parse's facebook sign-in.
     */
    public static void initialize(Context context) {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked("facebook");
    }

    /**
     * Returns nothing here; the real method also returns a Task of the user.
     */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        pendingLogIn = callback;
        Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || pendingLogIn == null) {
            return false;
        }
        final LogInCallback callback = pendingLogIn;
        pendingLogIn = null;
        if (resultCode != Activity.RESULT_OK) {
            callback.done(null, null);
            return true;
        }
        Profile.setCurrentProfile(new Profile(data.getStringExtra("id"), data.getStringExtra("name")));
        // Only id and access_token; real Facebook auth data also carries expiration_date.
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", data.getStringExtra("id"));
        authData.put("access_token", data.getStringExtra("access_token"));
        ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
            public Void then(Task<ParseUser> task) {
                Exception error = task.getError();
                callback.done(task.getResult(), error == null || error instanceof ParseException
                    ? (ParseException) error : new ParseException(error));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return true;
    }
}
