package com.solnolix.io;

import com.solnolix.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.net.DefaultSocketFactory;

import socks.Proxy;
import socks.SocksSocket;

/**
 * <code> ProxySocketFactory </code> creates sockets connected through a SOCKS proxy.
 */

public class ProxySocketFactory extends DefaultSocketFactory {
    private String _host;
    private int _port;

    public ProxySocketFactory(String proxyHost, int proxyPort) {
        _host = proxyHost;
        _port = proxyPort > 0 ? proxyPort : 1080;
    }

    @Override
    public Socket createSocket(final String host, final int port)
            throws UnknownHostException, IOException {
        if (Utils.isNothing(_host)) return super.createSocket(host, port);

        Proxy.setDefaultProxy(_host, _port);

        return new SocksSocket(host, port);

    }

    /**
     * Creates the unconnected socket that commons-net opens its control and data connections
     * with; it connects through the SOCKS proxy.
     */
    @Override
    public Socket createSocket() throws IOException {
        if (Utils.isNothing(_host)) return super.createSocket();

        return new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(_host, _port)));
    }
}
