// Stand-in for socks.Proxy, the SOCKS library class that the jsocks build on the classpath
// (org.jitsi:jsocks) has under the name socks.CProxy. Written for this project from its caller
// (ProxySocketFactory), not from the library; it hands the call on to CProxy.
package socks;

import java.net.UnknownHostException;

/**
 * The default SOCKS proxy used by new {@link SocksSocket}s.
 */
public final class Proxy {
    private Proxy() {
    }

    /**
     * Makes the SOCKS5 proxy at host:port the default one.
     */
    public static void setDefaultProxy(final String host, final int port) throws UnknownHostException {
        CProxy.setDefaultProxy(host, port);
    }
}
