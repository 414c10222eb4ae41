package com.solnolix.io;

import com.solnolix.util.Utils;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.commons.net.ftp.FTPSClient;

public class ProxyFtpsClient extends FTPSClient {
    public ProxyFtpsClient(String host, int port) {
        // FTPSClient opens the protected data connections (PROT P) through this proxy as well
        if (port > 0 && !Utils.isNothing(host)) setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port)));
    }

}
