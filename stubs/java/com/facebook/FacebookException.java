// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
