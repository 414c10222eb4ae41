/*
 * Keeps the connection settings for a bucket-based cloud store and gives subclasses shared helpers
 * for transfers. connect stores the URL as the bucket, parses the parameter string into
 * properties, and builds an identity from the user and password; the property getters return
 * null-pointer errors until connect has run, because props is null before then. The transfer
 * helpers (copy, get, move, put) take an InputStream from one processor and hand it to the other
 * processor's put. They close the stream and call done only after the transfer reports success.
 * getBacketAndFolder turns a "bucket/folder" URL plus a caller folder into a bucket name and a key
 * prefix, and archiveFile and setHeaders prepare zip or gzip uploads.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jets3t.service.impl.rest.httpclient.RestStorageService;
import org.jets3t.service.model.StorageObject;

/**
 * Base Cloud Storage processor. Supports archiving, setting headers, etc.
 * <p/>
 */
public abstract class BaseCloudStorageProcessor implements IoProcessor {

  public static final String WILDCARD_PROP = "wildcard";

  public static final String ARCHIVE_FORMAT_PROP = "archiveformat";
  public static final String ZIP_FORMAT = "zip";
  public static final String GZIP_FORMAT = "gzip";

  public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";

  public static final String HEADER_PREFIX = "header_";

  public static final String ENDPOINT_PROP = "endpoint";
  public static final String REQUEST_SIGNATURE_VERSION_PROP = "aws.request.signature.version";

  /**
   * Maps the signature choices a user can pick to the value handed to the storage library. The
   * names mapped to null mean no explicit version, so getRequestSignatureVersion returns null and
   * no override is set.
   */
  private static Map<String, String> SIGNATURE_METHODS =
      new HashMap<String, String>();
  /**
   * getOutputStream records the name here per thread, and the subclass reads it back when it
   * uploads the temp file, so concurrent threads can write different files through one processor.
   */
  private ThreadLocal<String> currentFileName = new ThreadLocal<String>();
  /**
   * Raw URL from connect, which may have the form "bucket/folder". After connect it is the empty
   * string rather than null when no URL was given.
   */
  private String bucket;
  private String parameters;
  private Properties props;
  private String identity;

  static {
    SIGNATURE_METHODS.put("Automatic", null);
    SIGNATURE_METHODS.put("Default", null);
    SIGNATURE_METHODS.put("None", null);
    SIGNATURE_METHODS.put("Signature Version 2", null);
    SIGNATURE_METHODS.put("Signature Version 4", "AWS4-HMAC-SHA256");
    SIGNATURE_METHODS.put("AWS4-HMAC-SHA256", "AWS4-HMAC-SHA256");
  }

  public ThreadLocal<String> getCurrentFileName() {
    return currentFileName;
  }

  public String getUrl() {
    return bucket;
  }

  public String getParameters() {
    return parameters;
  }

  /**
   * Checks if bucket exists and if it does not exists, it creates if
   * create == true
   *
   * @param service service
   * @param bucket  bucket
   * @param create  create
   * @return true if bucket exists, false if it did not exist or null if an error
   */
  public Boolean checkIfExistAndCreate(RestStorageService service, String bucket, boolean create) {
    // Starts as true, so any status other than 1 counts as an existing bucket.
    Boolean ret = true;
    try {

      // status 1 means the bucket does not exist
      if (service.checkBucketStatus(bucket) == 1) {
        ret = false;
        if (create) {
          service.createBucket(bucket);
        }
      }
    } catch (Exception ex) {
      // null marks a failed check, as distinct from a missing bucket, so callers must handle three
      // results.
      ret = null;
      Logger.log(3, EtlLogger.class, "Error checking status of the bucket", ex);
    }

    return ret;
  }

  /**
   * Retrieves key_value pairs which prefix is equal to the prefix
   *
   * @param prefix prefix
   * @return collection of key value pairs
   */
  public List<TypedKeyValue<String, String>> getKeyValues(String prefix) {

    // Stays null, not an empty list, when no parameters are set or they parse to nothing. When
    // parameters exist but none match the prefix, the method returns an empty list.
    List<TypedKeyValue<String, String>> list = null;

    if (!Utils.isNothing(parameters)) {

      LinkedHashMap<String, String> props = Utils.getPropertiesMap(parameters, false);
      if (props != null && !props.isEmpty()) {
        list = new ArrayList<TypedKeyValue<String, String>>();
        for (String key : props.keySet()) {
          if (key.startsWith(prefix)) {

            // Example: with prefix "header_", the key "header_Cache-Control" yields the header
            // name "Cache-Control".
            String name = key.substring(prefix.length());
            String value = SystemConfig.instance().getPathUsingAppFolders(
                props.get(key));
            list.add(new TypedKeyValue<String, String>(name, value));
          }

        }
      }
    }

    return list;
  }

  public Properties getProperties() {
    return props;
  }

  /**
   * Adds headers
   *
   * @param fileObject      file object
   * @param format          format
   * @param zipped          zipped
   */
  public void setHeaders(StorageObject fileObject, String format, boolean zipped) {
    List<TypedKeyValue<String, String>> headers = getKeyValues(HEADER_PREFIX);
    // Content-Encoding gzip is only wanted when the gzip format actually produced an archive. A
    // zip archive or an unarchived file gets no encoding header.
    boolean setContentEncodingHeader = format != null && GZIP_FORMAT.equalsIgnoreCase(format) && zipped;

    boolean hasContentEncodingHeader = false;

    if (headers != null && !headers.isEmpty()) {

      for (TypedKeyValue<String, String> keyValue : headers) {
        fileObject.addMetadata(keyValue.getKey(), keyValue.getValue());
        // A user-supplied Content-Encoding header (exact-case key) suppresses the automatic one,
        // so the user's value wins.
        hasContentEncodingHeader = hasContentEncodingHeader || CONTENT_ENCODING_HEADER.equals(keyValue.getKey());
      }
    }

    if (setContentEncodingHeader && !hasContentEncodingHeader) {
      fileObject.addMetadata(CONTENT_ENCODING_HEADER, GZIP_FORMAT);
    }
  }

  /**
   * Archives file
   *
   * @param format       format
   * @param file         file
   * @return a pair (file, was archived)
   * @throws Exception
   */
  public TypedKeyValue<File, Boolean> archiveFile(String format, File file) throws Exception {
    String zipName = null;
    // Both archive branches write beside the source file, under a name built from its base name
    // and folder, with a .zip or .gz extension.
    if (ZIP_FORMAT.equalsIgnoreCase(format)) {
      zipName = FileUtils.getFilename(FilenameUtils.getBaseName(file.getAbsolutePath()),
          FilenameUtils.getFullPath(file.getAbsolutePath()), ".zip", true);

      FileUtils.zip(zipName, false, null, null, new String[]{file.getAbsolutePath()});

      File ret = new File(zipName);
      // Checking that the file exists turns an archiver that silently wrote nothing into an
      // exception.
      if (!ret.exists()) {
        throw new Exception(FilenameUtils.getName(zipName) + " wasn't created");
      }

      return new TypedKeyValue<File, Boolean>(ret, true);
    } else if (GZIP_FORMAT.equalsIgnoreCase(format)) {

      zipName = FileUtils.getFilename(FilenameUtils.getBaseName(file.getAbsolutePath()),
          FilenameUtils.getFullPath(file.getAbsolutePath()), ".gz", true);
      FileUtils.gzipFile(file.getAbsolutePath(), zipName);

      File ret = new File(zipName);
      if (!ret.exists()) {
        throw new Exception(FilenameUtils.getName(zipName) + " wasn't created");
      }

      return new TypedKeyValue<File, Boolean>(ret, true);
    }

    // Any other format, including null, returns the source file itself with false, so callers must
    // not delete it as if it were an archive.
    return new TypedKeyValue<File, Boolean>(file, false);
  }

  public void connect(String url, String user, String password, boolean passiveMode, String params, Object request) throws Exception {
    // Nothing is opened here; only settings are stored. Subclasses call this first and then build
    // their client.
    bucket = url;
    if (Utils.isNothing(bucket)) {
      bucket = "";
    }
    parameters = params;
    props = Utils.getProperties(parameters);
    // The user and password joined by "|". CloudStorageProcessor.equals compares this, so
    // processors with the same bucket and credentials count as equal.
    setIdentity(Utils.makeString(user) + "|" +
        Utils.makeString(password));
  }

  public String getWildcardAlgorithm() {
    String wildcard = props.getProperty(WILDCARD_PROP);
    if (Utils.isNothing(wildcard)) {
      return "";
    }

    // "Disabled" in any letter case turns ordering off, the same as leaving the property unset.
    return "Disabled".equalsIgnoreCase(wildcard) ? "" : wildcard;
  }

  public String getEndpoint() {
    return Utils.makeString(props.getProperty(ENDPOINT_PROP)).trim();
  }

  public String getArchiveFormat() {
    return props.getProperty(ARCHIVE_FORMAT_PROP);
  }

  public String getRequestSignatureVersion() {
    String version = props.getProperty(REQUEST_SIGNATURE_VERSION_PROP);
    // A version name that is not in SIGNATURE_METHODS also yields null.
    return Utils.isNothing(version) ? null : SIGNATURE_METHODS.get(version);
  }

  public IoStatus copy(IoProcessor processor, String fromFolder, String toFolder,
                       String filename, String toFilename) throws Exception {
    InputStream in = null;
    IoStatus ret = new IoStatus(false);

    // On success the finally block closes the source and then replaces the continue flag with
    // done(), so done runs after the stream is closed. If put throws, ret keeps its initial false
    // status and done is skipped.
    try {
      in = get(fromFolder, filename);
      if (in == null) {
        return ret;
      } else {
        ret = processor.put(toFolder, toFilename, in);
        return ret;
      }
    } finally {
      if (in != null) {
        in.close();
      }

      if (ret.isContinue()) {
        ret.setContinue(done());
      }
    }
  }

  public void disconnect() {
    // do nothing
  }

  @Override
  public boolean done() throws Exception {
    return true;
  }

  public IoStatus get(IoProcessor client, String fromFolder, String toFolder,
                      String filename) throws Exception {
    InputStream in = null;
    IoStatus ret = new IoStatus(false);

    // Works like copy, except the destination keeps the source filename.
    try {
      in = get(fromFolder, filename);
      if (in == null) {
        return new IoStatus(false);
      } else {
        ret = client.put(toFolder, filename, in);
        return ret;
      }
    } finally {
      if (in != null) {
        in.close();
      }

      if (ret.isContinue()) {
        ret.setContinue(done());
      }
    }
  }

  public boolean get(String fromFolder, String toFolder,
                     String filename) throws Exception {
    return false;
  }

  public TypedKeyValue<String, String> getBacketAndFolder(String folder)
      throws Exception {
    // Since connect stores "" for a missing URL, this fires whenever the URL was empty.
    if (Utils.isNothing(bucket)) {
      throw new Exception("Bucket name cannot be null");
    }

    String actualBucket = "";
    String theFolder = "";

    folder = FileUtils.getCorrectFolder(folder);

    int index = bucket.indexOf("/");
    // No slash, or a slash at position 0, means the whole URL is taken as the bucket name.
    if (index <= 0) {
      actualBucket = bucket;
    } else {
      actualBucket = bucket.substring(0, index);
      // Example: the URL "logs/daily" gives the bucket "logs" and the folder "daily/".
      theFolder = bucket.substring(index + 1) + "/";
      // A wildcard after the slash is a file pattern, not a key prefix, so it is dropped.
      if (FileUtils.isWildCard(theFolder)) {
        theFolder = "";
      }
    }

    if (!Utils.isNothing(folder)) {
      // The caller's folder goes in front of the URL folder, unless the URL already contains it or
      // is a wildcard, in which case it replaces the URL folder. Example: URL "logs/daily" with a
      // corrected folder "in/" gives "in/daily/".
      if (!bucket.contains(folder) && !FileUtils.isWildCard(bucket)) {
        theFolder = folder + theFolder;
      } else {
        theFolder = folder;
      }
    }

    if (!Utils.isNothing(theFolder)) {
      theFolder = theFolder.trim();

      // The trailing slash makes prefix + filename land inside the folder, not beside it.
      if (theFolder.lastIndexOf("/") != (theFolder.length() - 1)) {
        theFolder = theFolder + "/";
      }
    }

    return new TypedKeyValue<String, String>(actualBucket, theFolder);
  }

  public String getBucket() throws Exception {
    // The bucket part alone. It throws when no URL was set, which equals relies on to report
    // inequality.
    TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder("");
    return backetAndFolder.getKey();
  }

  public OutputStream getOutputStream(String fileName) throws Exception {
    currentFileName.set(fileName);
    // The data goes to a local temp file. The remembered name lets the subclass's dumpOutput find
    // this file and name the key later.
    return new FileOutputStream(FileUtils.getTempFileNameInDataFolder(fileName));
  }

  public boolean isFileSystem() {
    return false;
  }

  public boolean isTruncateUrl() {
    return true;
  }

  public boolean move(IoProcessor processor, String fromFolder, String toFolder,
                      String filename, String toFilename) throws Exception {
    // When both processors share a bucket and identity, a server-side rename replaces the
    // download, upload and delete.
    if (this.equals(processor)) {
      return rename(fromFolder, toFolder, filename, toFilename);
    }

    InputStream in = null;
    boolean ret = false;

    try {
      in = get(fromFolder, filename);
      if (in == null) {
        return false;
      } else {
        ret = processor.put(toFolder, toFilename, in).isContinue();
        // The source is deleted only after the destination accepted the data.
        ret = ret && delete(fromFolder, filename);
      }
    } finally {
      if (in != null) {
        in.close();
      }

      // done runs only when both the put and the delete succeeded.
      if (ret) {
        ret = done();
      }
    }

    return ret;
  }

  public boolean put(IoProcessor client, String fromFolder, String toFolder,
                     String filename) throws Exception {
    InputStream in = null;
    boolean ret = false;

    try {
      in = client.get(fromFolder, filename);
      if (in == null) {
        return false;
      } else {
        ret = put(toFolder, filename, in).isContinue();
      }
    } finally {
      if (in != null) {
        in.close();
      }

      if (ret) {
        ret = client.done();
      }
    }

    return ret;
  }

  public boolean put(String fromFolder, String toFolder,
                     String filename) throws Exception {
    return false;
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

  public InputStream get(Object cData) {
    return null;
  }

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  public boolean forceFileExtension() {
    return true;
  }

  public boolean isApi() {
    return false;
  }

  @Override
  public boolean isStreamingProcessor() {
    return false;
  }

  @Override
  public String appendPrefix() {
    return null;
  }

  @Override
  public boolean preserveUrl() {
    return false;
  }
}
