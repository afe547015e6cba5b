/*
 * Collects the enabled flag and account name for credentials options, starting either from
 * defaults or from existing options.
 */
package app.signin;

/**
 * Build credentials options.
 *
 */
public final class AuthOptionsBuilder {

    protected Boolean enabled;

    protected String accountName;

    public AuthOptionsBuilder() {

        this.enabled = Boolean.FALSE;
    }

    public AuthOptionsBuilder(CredentialsOptions credentialsOptions) {
        this.enabled = Boolean.FALSE;
        // Options are validated before their values are copied; enabled stays FALSE until then.
        CredentialsOptions.validate(credentialsOptions);
        this.enabled = CredentialsOptions.isEnabled(credentialsOptions);
        this.accountName = CredentialsOptions.getAccountName(credentialsOptions);
    }

    public final AuthOptionsBuilder setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

}
