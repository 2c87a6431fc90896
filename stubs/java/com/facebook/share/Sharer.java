// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here).
package com.facebook.share;

public interface Sharer {
    class Result {
        /**
         * A public field here; the real Result gives it through getPostId().
         */
        public final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
