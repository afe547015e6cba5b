// Stand-in for Play services' auth authorization API interface.
package app.authorization;

public interface AuthorizationApi {
}
