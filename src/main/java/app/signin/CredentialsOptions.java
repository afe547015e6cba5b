/*
 * Holds two values copied from an AuthOptionsBuilder at construction. It reads them back only
 * through static accessors that take the options instance. validate passes non-null options
 * through and rejects null via Preconditions.checkNotNull.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Options of the credentials API: whether it is enabled and the account it is for.
 */
public final class CredentialsOptions implements Api.ApiOptions {
    private final boolean enabled;
    private final String accountName;

    /**
     * The builder's enabled and accountName fields are read once here; later changes to the
     * builder do not reach this object.
     */
    public CredentialsOptions(AuthOptionsBuilder builder) {
        this.enabled = builder.enabled;
        this.accountName = builder.accountName;
    }

    static CredentialsOptions validate(CredentialsOptions options) {
        return Preconditions.checkNotNull(options);
    }

    static boolean isEnabled(CredentialsOptions options) {
        return options.enabled;
    }

    static String getAccountName(CredentialsOptions options) {
        return options.accountName;
    }
}
