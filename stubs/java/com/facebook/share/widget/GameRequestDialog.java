// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the fixed game-request action with the content's extras; success gives a Result from the
 * "request" extra and the "to" list, which is empty if absent.
 */
public class GameRequestDialog extends FacebookDialog<GameRequestDialog.Result> {
    public static final String ACTION = "com.facebook.GAME_REQUEST";

    public GameRequestDialog(Activity activity) {
        super(activity, ACTION, 64213);
    }

    public void show(GameRequestContent content) {
        showExtras(content.extras);
    }

    Result toResult(Intent data) {
        ArrayList<String> to = data.getStringArrayListExtra("to");
        return new Result(data.getStringExtra("request"), to == null ? new ArrayList<String>() : to);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
