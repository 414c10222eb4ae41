/*
 * Gives FtpUtils a proxy-aware FTPS client in place of a plain one. After login it sets a zero
 * protection buffer, then private data protection; both casts assume the client is an FTPSClient.
 */
package com.solnolix.io;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpsUtils extends FtpUtils {
   private FTPClient ftpsClient;

   public FtpsUtils() {
      ftpsClient = new ProxyFtpsClient(null, -1);
   }

   public FtpsUtils(final String proxyHost, final int proxyPort) {
      ftpsClient = new ProxyFtpsClient(proxyHost, proxyPort);
   }

   public FTPClient getFTPClient() {
      return ftpsClient;
   }

   public void executePostLoginCommand() throws Exception {
      // Set protection buffer size
      ((FTPSClient) ftpsClient).execPBSZ(0);
      // Set data channel protection to private
      ((FTPSClient) ftpsClient).execPROT("P");
   }
}
