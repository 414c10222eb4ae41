/*
 * Builds an FTPClient that, for a positive port, creates its sockets through ProxySocketFactory
 * and turns off strict reply parsing.
 */
package com.solnolix.io;

import org.apache.commons.net.ftp.FTPClient;

public class ProxyFtpClient extends FTPClient {
    public ProxyFtpClient(String host, int port) {
        if (port > 0) setSocketFactory(new ProxySocketFactory(host, port));

        setStrictReplyParsing(false);
    }
}
