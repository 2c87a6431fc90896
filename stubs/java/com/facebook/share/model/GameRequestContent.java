// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here):
// a game request, kept as the extras of the Facebook screen that shows it.
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    /**
     * Only APP_NON_USERS; the real enum also has APP_USERS.
     */
    public enum Filters { APP_NON_USERS }

    /**
     * Only ASKFOR; the real enum also has SEND and TURN.
     */
    public enum ActionType { ASKFOR }

    public final Bundle extras;

    private GameRequestContent(Bundle extras) {
        this.extras = extras;
    }

    public static class Builder {
        private final Bundle extras = new Bundle();

        public Builder setMessage(String message) {
            extras.putString("message", message);
            return this;
        }

        public Builder setTitle(String title) {
            extras.putString("title", title);
            return this;
        }

        public Builder setFilters(Filters filters) {
            extras.putString("filters", filters.name());
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            extras.putStringArrayList("to", new ArrayList<String>(recipients));
            return this;
        }

        public Builder setObjectId(String objectId) {
            extras.putString("object_id", objectId);
            return this;
        }

        public Builder setData(String data) {
            extras.putString("data", data);
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            extras.putString("action_type", actionType.name());
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(extras);
        }
    }
}
