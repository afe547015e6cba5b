// Stand-in for Play services' GoogleSignInOptions: what a sign-in asks for (id token, email).
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String serverClientId;
    final boolean email;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        this.serverClientId = serverClientId;
        this.email = email;
    }

    /** The scope names asked for: "openid", plus "email" when requested. */
    public List<String> getScopes() {
        // Gives names, not Scope objects, and leaves out the "profile" scope that the library's
        // DEFAULT_SIGN_IN requests.
        List<String> scopes = new ArrayList<>();
        scopes.add("openid");
        if (email) scopes.add("email");
        return scopes;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email);
        }
    }
}
