// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here):
// a link to share, kept as the extras of the Facebook screen that shows it.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class ShareLinkContent {
    public final Bundle extras;

    private ShareLinkContent(Bundle extras) {
        this.extras = extras;
    }

    public static class Builder {
        private final Bundle extras = new Bundle();

        public Builder setContentUrl(Uri contentUrl) {
            extras.putString("link", contentUrl.toString());
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(extras);
        }
    }
}
