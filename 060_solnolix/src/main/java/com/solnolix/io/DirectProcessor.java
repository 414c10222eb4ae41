/*
 * Implements IoProcessor over an in-memory payload instead of a folder tree. As a source it hands
 * out whatever InputStream was injected with setInputStream. As a destination it reads the
 * incoming stream fully into a String and returns it on the IoStatus. dumpOutput passes text
 * written to the buffer from getOutputStream to the injected DataConsumer. The transfer methods
 * share one pattern: obtain a stream, hand it to the other side, close it in finally, and call
 * done() only when the transfer reported continue. Operations that need a real file system throw
 * the NOT_SUPPORTED_ERROR message.
 */
package com.solnolix.io;

import com.solnolix.resource.Resource;
import com.solnolix.util.DataConsumer;
import com.solnolix.util.DataProvider;
import com.solnolix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DirectProcessor implements IoProcessor {
  public static final String NAME = "Direct";
  /**
   * Receives the output text in dumpOutput; while null, dumpOutput does nothing.
   */
  private DataConsumer<String> consumer;
  /**
   * The one payload returned by every get(folder, filename) call whatever the arguments; while it
   * is null, transfers reading from this processor end early without calling put.
   */
  private InputStream inputStream = null;

  public void setConsumer(final DataConsumer<String> consumer) {
    this.consumer = consumer;
  }

  public void setInputStream(final InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * There is no endpoint to open, so all connection arguments are ignored.
   */
  public void connect(final String url, final String user, final String password, final boolean passiveMode,
                      final String params, final Object request) throws Exception {
  }


  public IoStatus copy(final IoProcessor processor, final String fromFolder, final String toFolder, final String filename,
                       final String toFilename) throws Exception {
    InputStream in = null;
    // Starts as new IoStatus(false), so the early return and the finally block have a status to
    // work with when no payload was set.
    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      if (in == null)
        return ret;

      ret = processor.put(toFolder, toFilename, in);
    } finally {
      if (in != null)
        in.close();

      // done() is consulted only after a transfer that said to continue; here done() returns true,
      // so the status from put stands.
      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  public boolean delete(String folder, String filename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public void disconnect() {
  }

  public boolean done() throws Exception {
    return true;
  }

  /**
   * Relies on outputStream being the ByteArrayOutputStream from getOutputStream, because getData
   * casts it. The bytes are decoded when the consumer calls getData, not when dumpOutput runs.
   */
  public void dumpOutput(final OutputStream outputStream, final String name) throws Exception {
    if (consumer != null) {
      consumer.consume(
          new DataProvider<String>() {
            public String getData() {
              final String encoding = consumer.getEncoding();

              // A blank encoding, or one the JVM does not support, falls back to the platform
              // default charset.
              if (Utils.isNothing(encoding))
                return new String(((ByteArrayOutputStream) outputStream).toByteArray());
              else {
                try {
                  return new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);
                } catch (UnsupportedEncodingException e) {
                  return new String(((ByteArrayOutputStream) outputStream).toByteArray());
                }
              }
            }

            public String getUniqueDataId() {
              return null;
            }
          });
    }
  }

  public IoStatus get(final IoProcessor processor, final String fromFolder, final String toFolder, final String filename)
      throws Exception {
    InputStream in = null;
    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      if (in == null)
        return new IoStatus(false);

      ret = processor.put(toFolder, filename, in);
    } finally {
      if (in != null)
        in.close();

      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  /**
   * Both arguments are ignored: the same stream object comes back on each call, and the transfer
   * methods close it after use.
   */
  public InputStream get(String fromFolder, String filename) throws Exception {
    return inputStream;
  }

  public boolean get(String fromFolder, String toFolder, String filename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Writes nothing anywhere: the stream is read to the end and decoded with the platform default
   * charset, and the text goes back to the caller through setData on a status built with true. The
   * stream is left for the caller to close.
   */
  public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
    final IoStatus status = new IoStatus(true);
    final String data = new String(Utils.readBytesFromInputStream(in, false));

    status.setData(data);

    return status;
  }

  public boolean put(String fromFolder, String toFolder, String filename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Pulls the stream from the other processor and consumes it through put; on success, the source
   * processor's done() decides the result.
   */
  public boolean put(final IoProcessor processor, final String fromFolder, final String toFolder, final String filename)
      throws Exception {
    InputStream in = null;
    boolean ret = false;

    try {
      in = processor.get(fromFolder, filename);

      if (in == null)
        return false;

      ret = put(toFolder, filename, in).isContinue();
    } finally {
      if (in != null)
        in.close();

      if (ret)
        ret = processor.done();
    }

    return ret;
  }

  public boolean supportsCdata() {
    return true;
  }

  public boolean supportsFiles() {
    return false;
  }

  public String getName() {
    return NAME;
  }

  /**
   * Each call returns a fresh in-memory buffer and ignores the file name; dumpOutput expects to be
   * given this buffer back.
   */
  public OutputStream getOutputStream(String fileName) throws Exception {
    return new ByteArrayOutputStream();
  }

  public boolean isFileSystem() {
    return false;
  }

  public String getPropsWizardResource() {
    return null;
  }

  public int rank() {
    return 5;
  }

  public boolean mkDir(String folder) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Streams to the target, then calls delete on this processor; done() runs only if both steps
   * returned true.
   */
  public boolean move(final IoProcessor processor, final String fromFolder, final String toFolder, final String filename, final String toFilename) throws Exception {
    InputStream in = null;
    boolean ret = false;

    try {
      in = get(fromFolder, filename);

      if (in == null)
        return false;

      ret = processor.put(toFolder, toFilename, in).isContinue();

      ret = ret && delete(fromFolder, filename);

    } finally {
      if (in != null)
        in.close();

      if (ret)
        ret = done();
    }

    return ret;
  }

  // not supported
  public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public String getWildcardAlgorithm() {
    return null;
  }

  public boolean isDirect() {
    return true;
  }

  /**
   * Turns a CDATA value into a stream through Utils.value2InputStream, matching supportsCdata
   * returning true.
   */
  public InputStream get(final Object cData) throws Exception {
    return Utils.value2InputStream(cData);
  }

  public boolean forceFileExtension() {
    return true;
  }

  public String getActualName(final String name) {
    return null;
  }

  public boolean isTruncateUrl() {
    return false;
  }

  public boolean preserveUrl() {
    return false;
  }

  public boolean isApi() {
    return false;
  }

  public IoProcessor getProxyIoProcessor(final String proxyUrl,
                                         final int proxyPort) {
    // The new instance has neither the consumer nor the input stream that were set on this one.
    return new DirectProcessor();
  }

  public int maxObjectsInBatch() {
    return 1;
  }

  public boolean batchDelete(String folder, String filename, boolean forceDelete) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  public boolean isStreamingProcessor() {
    return false;
  }

  public String appendPrefix() {
    return null;
  }

  /**
   * Always reports exactly one entry named "payload", whatever folder, pattern or limits are
   * passed.
   */
  public List<FileResource> getList(final String folder, final String filename, final boolean includeFolders, final int maxFiles)
      throws Exception {
    List<FileResource> list = new ArrayList<FileResource>();
    FileResource file = new FileResource();
    file.setName("payload");
    list.add(file);
    return list;
  }
}
