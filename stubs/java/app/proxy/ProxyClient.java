// Stand-in for Play services' auth ProxyApi (the client side of the auth proxy).
package app.proxy;

public interface ProxyClient {
}
