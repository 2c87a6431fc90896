// Stand-in for the Facebook SDK (a sign-in and social service; its AARs can't be built here):
// the signed-in Facebook profile, set by the login (com.parse.ParseFacebookUtils).
package com.facebook;

public class Profile {
    private static Profile current = null;
    private final String id;
    private final String name;

    /**
     * The real constructor also takes first, middle and last names and a link.
     */
    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
