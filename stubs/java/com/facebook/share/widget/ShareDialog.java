// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialog<Sharer.Result> {
    public static final String ACTION = "com.facebook.SHARE";

    public enum Mode { FEED }

    public ShareDialog(Activity activity) {
        super(activity, ACTION, 64207);
    }

    /**
     * The mode is ignored here; the real dialog shows in the given mode.
     */
    public void show(ShareLinkContent content, Mode mode) {
        showExtras(content.extras);
    }

    Sharer.Result toResult(Intent data) {
        return new Sharer.Result(data.getStringExtra("post_id"));
    }
}
