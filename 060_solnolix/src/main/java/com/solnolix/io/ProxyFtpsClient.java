package com.solnolix.io;

import org.apache.commons.net.ftp.FTPSClient;

public class ProxyFtpsClient extends FTPSClient {
    public ProxyFtpsClient(String host, int port) {
        if (port > 0) setSocketFactory(new ProxySocketFactory(host, port));
    }

}
