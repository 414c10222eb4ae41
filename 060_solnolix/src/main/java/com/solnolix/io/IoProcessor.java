/*
 * Declares the operations a transfer back end offers: connection handling, listing, and reading
 * and writing single files. It also defines moving data between two processors by pairing one
 * side's get with the other's put. Alongside these it exposes fixed capability answers, such as
 * batch size or whether file names are preserved, that decide how a processor can be driven.
 */
package com.solnolix.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface IoProcessor {

    /**
     * Ordering names for file listings; the shown FtpProcessor passes its wildcard property
     * straight through to the listing, turning only blank or "Disabled" into an empty string.
     */
    static final String OLDEST_ALG = "oldest";
    static final String NEWEST_ALG = "newest";
    static final String ALPHA_ALG = "ascdending";
    static final String BACK_ALPHA_ALG = "descending";
    static final String LARGETS_ALG = "largest";
    static final String SMALLEST_ALG = "smallest";

    void connect(final String url, final String user,
                 final String password, final boolean passiveMode, final String parameters, Object request)
            throws Exception;

    IoStatus copy(final IoProcessor processor,
                  final String fromFolder, final String toFolder,
                  final String filename, final String toFilename) throws Exception;

    boolean delete(final String folder, final String filename) throws Exception;

    void disconnect();

    /**
     * In FtpProcessor this completes a transfer after its stream is closed; the cross-processor
     * methods call it on whichever side supplied the InputStream.
     */
    boolean done() throws Exception;

    void dumpOutput(OutputStream out, final String filter) throws Exception;

    IoStatus get(final IoProcessor processor,
                 final String fromFolder, final String toFolder,
                 final String filename) throws Exception;

    InputStream get(final String fromFolder, final String filename) throws Exception;

    boolean get(final String fromFolder, final String toFolder,
                final String filename) throws Exception;

    List<FileResource> getList(final String folder, final String filename,
                               boolean includeFolders, final int maxFiles) throws Exception;

    String getName();

    OutputStream getOutputStream(String fileName) throws Exception;

    String getPropsWizardResource();

    IoProcessor getProxyIoProcessor(String proxyHost, int proxyPort);

    boolean isFileSystem();

    boolean isTruncateUrl();

    boolean mkDir(final String folder) throws Exception;

    boolean move(final IoProcessor processor,
                 final String fromFolder, final String toFolder,
                 final String filename, final String toFilename) throws Exception;

    boolean put(final IoProcessor processor,
                final String fromFolder, final String toFolder,
                final String filename) throws Exception;

    /**
     * Returns an IoStatus so cross-processor copies can read its continue flag, while the boolean
     * put variants report success directly.
     */
    IoStatus put(final String toFolder, final String filename,
                 final InputStream in) throws Exception;

    boolean put(final String fromFolder, final String toFolder,
                final String filename) throws Exception;

    int rank();

    boolean rename(final String fromFolder, final String toFolder,
                   final String filename, final String toFilename) throws Exception;

    boolean supportsCdata();

    boolean supportsFiles();

    String getWildcardAlgorithm();

    boolean isDirect();

    InputStream get(Object cData) throws Exception;

    boolean forceFileExtension();

    String getActualName(String name);

    boolean isApi();
    int maxObjectsInBatch();
    boolean batchDelete(final String folder, final String filename,
                        final boolean forceDelete) throws Exception;

    boolean isStreamingProcessor();

    String appendPrefix();

    boolean preserveUrl();
}
