// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here):
// show() starts the Facebook screen for a result; the result, handed on to the CallbackManager,
// answers the callback: OK gives onSuccess, or onError when it carries an "error"; else onCancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

abstract class FacebookDialog<RESULT> {
    private final Activity activity;
    private final String action;
    private final int requestCode;

    FacebookDialog(Activity activity, String action, int requestCode) {
        this.activity = activity;
        this.action = action;
        this.requestCode = requestCode;
    }

    abstract RESULT toResult(Intent data);

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(toResult(data == null ? new Intent() : data));
                }
            }
        });
    }

    void showExtras(Bundle extras) {
        activity.startActivityForResult(new Intent(action).putExtras(extras), requestCode);
    }
}
