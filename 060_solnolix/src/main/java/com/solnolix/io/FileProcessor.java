/*
 * Implements IoProcessor on the local file system. Each path is built by passing the folder
 * through FileUtils.getUnixFolderName and appending the file name. The parameter string saved by
 * connect is parsed on demand to find the wildcard ordering, which getList passes to FileSorter.
 * When both sides of copy or move are FileProcessors, the work is a direct file copy or rename.
 * Otherwise the data streams through the other processor's put, the stream is closed in finally,
 * and done() is consulted only after a successful transfer.
 */
package com.solnolix.io;

import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileProcessor implements IoProcessor, SplitReceiver {
  public static final String FILE = "file";
  public static final String NAME = "File";
  public static final String WILDCARD_PROP = "wildcard";
  /**
   * Raw parameter string from connect; it is parsed again on every getWildcardAlgorithm call.
   */
  private String parameters;

  public void connect(final String host, final String username, final String password, final boolean passiveMode,
                      final String parameters, final Object request) throws Exception {
    this.parameters = parameters;
  }

  public String getWildcardAlgorithm() {
    Properties props = Utils.getProperties(parameters);

    String wildcard = props.getProperty(WILDCARD_PROP);

    if (Utils.isNothing(wildcard))
      return "";

    // Example: wildcard=newest yields "newest", while wildcard=DISABLED or a missing key yields
    // "", which FileSorter.needSort treats as no sorting.
    return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
  }

  public IoStatus copy(final IoProcessor processor, final String fromFolder, final String toFolder, final String filename,
                       final String toFilename) throws Exception {
    // File-to-file copies skip streaming; success only means the target exists after
    // FileUtils.copyFile, so a file already at that path also counts.
    if (processor instanceof FileProcessor) {
      File fileFrom = new File(FileUtils.getUnixFolderName(fromFolder) + filename);

      File fileTo = new File(FileUtils.getUnixFolderName(toFolder)
          + toFilename);

      FileUtils.copyFile(fileFrom, fileTo);

      return new IoStatus(fileTo.exists());
    } else {
      InputStream in = null;
      IoStatus ret = new IoStatus(false);

      // get opens a FileInputStream, which throws for a missing file instead of returning null, so
      // a missing source surfaces as an exception.
      try {
        in = get(fromFolder, filename);

        if (in == null)
          return ret;

        ret = processor.put(toFolder, toFilename, in);
      } finally {
        if (in != null)
          in.close();

        if (ret.isContinue())
          ret.setContinue(done());
      }

      return ret;
    }
  }

  public boolean delete(final String folder, final String filename) throws Exception {
    return FileUtils.deleteFile(FileUtils.getUnixFolderName(folder)
        + filename);
  }

  public void disconnect() {
    //does nothing here
  }

  public boolean done() throws Exception {
    return true; //does nothing here
  }

  public void dumpOutput(final OutputStream outputStream, final String name) throws Exception {
    //does nothing for file processor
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
   * The caller owns the returned stream and must close it.
   */
  public InputStream get(final String fromFolder, final String filename)
      throws Exception {
    return new FileInputStream(FileUtils.getUnixFolderName(fromFolder)
        + filename);
  }

  /**
   * Copies the file under the same name into toFolder; returns true only if the target exists
   * afterwards.
   */
  public boolean get(final String fromFolder, final String toFolder, final String filename)
      throws Exception {
    File in = new File(FileUtils.getUnixFolderName(fromFolder) + filename);

    File out = new File(FileUtils.getUnixFolderName(toFolder) + filename);

    FileUtils.copyFile(in, out);

    return out.exists();
  }

  public List<FileResource> getList(final String folder, final String filename, final boolean includeFolders, final int maxFiles)
      throws Exception {
    // A blank folder means the current working directory.
    String path = (Utils.isNothing(folder)) ? "./" : folder;

    File[] files = FileUtils.getFilesInFolder(path, filename);
    String orderBy = getWildcardAlgorithm();
    // A limit of 0 marks a probe call: the loop stops after the first accepted entry and the list
    // is returned unsorted.
    boolean isTest = maxFiles == 0;
    // Ordering applies only when folders are excluded, even if a wildcard order is configured.
    boolean needSort = !includeFolders && FileSorter.needSort(orderBy);

    if (files != null && files.length > 0) {
      List<FileResource> fileList = new ArrayList<FileResource>();
      for (File file : files) {
        boolean isDir = file.isDirectory();

        // Directories are skipped unless includeFolders is true, so a folder holding only
        // subfolders yields an empty list, not null.
        if (includeFolders || !isDir) {
          FileResource fileResource = new FileResource(file);
          fileList.add(fileResource);

          // if it is test any results will do, or if there is no need to sort and max
          // files is set then return max. results.
          if (isTest || (!needSort && maxFiles > 0 && fileList.size() == maxFiles))
            break;

        }
      }
      // When ordering, every match is collected first and FileSorter trims to maxFiles afterwards.
      // Example: 10 files, order newest, maxFiles 3: all 10 are gathered, sorted newest first, and
      // the first 3 returned. With no order and maxFiles 3, the loop already stopped at 3, so sort
      // returns the list unchanged. A negative maxFiles never limits.
      return !isTest && (needSort || maxFiles > 0) ? FileSorter.sort(fileList, orderBy, maxFiles) : fileList;
    }

    // Null, not an empty list, when FileUtils finds no entries.
    return null;
  }


  public String getName() {
    return NAME;
  }

  public OutputStream getOutputStream(final String fileName) throws Exception {
    return new FileOutputStream(fileName);
  }

  public String getPropsWizardResource() {
    return "com/solnolix/io/file.xml";
  }

  public IoProcessor getProxyIoProcessor(final String proxyHost,
                                         final int proxyPort) {
    // Local files need no proxy, so this same instance is reused.
    return this;
  }

  public boolean isFileSystem() {
    return true;
  }

  public boolean isTruncateUrl() {
    return false;
  }

  /**
   * Returns false for any existing path; otherwise it also creates missing parent folders.
   */
  public boolean mkDir(final String folder) throws Exception {
    File file = new File(folder);

    if (file.exists())
      return false;

    return file.mkdirs();
  }

  public boolean move(final IoProcessor processor, final String fromFolder, final String toFolder, final String filename,
                      final String toFilename) throws Exception {
    // A move between two FileProcessors is a single renameTo whose result is returned as is,
    // without calling done().
    if (processor instanceof FileProcessor) {
      File fileFrom = new File(FileUtils.getUnixFolderName(fromFolder) + filename);

      File fileTo = new File(FileUtils.getUnixFolderName(toFolder)
          + toFilename);

      return fileFrom.renameTo(fileTo);
    } else {
      InputStream in = null;
      boolean ret = false;

      try {
        in = get(fromFolder, filename);

        if (in == null)
          return false;

        ret = processor.put(toFolder, toFilename, in).isContinue();

        // The source file is deleted only after the target's put reported continue.
        ret = ret && delete(fromFolder, filename);

      } finally {
        if (in != null)
          in.close();

        if (ret)
          ret = done();
      }

      return ret;
    }
  }

  /**
   * Reads from the other processor; on success, that source's done() decides the final result.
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

  /**
   * Closes the incoming stream in finally, so the stream is finished with after this call even
   * when copying throws.
   */
  public IoStatus put(final String toFolder, final String filename, final InputStream in)
      throws Exception {
    try {
      File out = new File(FileUtils.getUnixFolderName(toFolder) + filename);

      FileUtils.copyFile(in, out);

      return new IoStatus(out.exists());
    } finally {
      if (in != null)
        in.close();
    }
  }

  /**
   * A same-name file copy between two local folders, done by get(fromFolder, toFolder, filename).
   */
  public boolean put(final String fromFolder, final String toFolder, final String filename)
      throws Exception {
    return get(fromFolder, toFolder, filename);
  }

  public int rank() {
    return 0;
  }

  public boolean rename(final String fromFolder, final String toFolder, final String filename, final String toFilename)
      throws Exception {
    File fileFrom = new File(FileUtils.getUnixFolderName(fromFolder)
        + filename);

    File fileTo = new File(FileUtils.getUnixFolderName(toFolder)
        + toFilename);

    return fileFrom.renameTo(fileTo);
  }

  public boolean supportsCdata() {
    return false;
  }

  public boolean supportsFiles() {
    return true;
  }

  public boolean isDirect() {
    return false;
  }

  /**
   * CDATA payloads are not handled here, matching supportsCdata returning false.
   */
  public InputStream get(final Object cData) {
    return null;
  }

  public boolean forceFileExtension() {
    return true;
  }

  public String getActualName(final String name) {
    return null;
  }

  public boolean isApi() {
    return false;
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

  public boolean preserveUrl() {
    return false;
  }
}
