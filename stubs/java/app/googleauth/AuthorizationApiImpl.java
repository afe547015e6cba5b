// Stand-in for Play services' implementation of the auth authorization API.
package app.googleauth;

import app.authorization.AuthorizationApi;

public final class AuthorizationApiImpl implements AuthorizationApi {
}
