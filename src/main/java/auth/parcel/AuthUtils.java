package auth.parcel;

import tags.ComponentTag;

public abstract class AuthUtils {

    /**
     * Builds a ComponentTag labelled "Auth" holding the given names.
     */
    public static ComponentTag createAuthScope(String... names) {
        return new ComponentTag("Auth", names);
    }
}
