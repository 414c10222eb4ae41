/*
 * Stores files in Amazon S3 through the jets3t RestS3Service, which connect builds from system
 * properties plus an optional endpoint and signature version. Uploads arrive in two ways: put with
 * a stream, or getOutputStream followed by dumpOutput, which uploads the temp file written under
 * the thread's current name. In put, file streams are archived first, byte-array streams are sent
 * directly, and other streams are spooled to a temp file. Objects go up in one request, or in
 * parts when multipartsize is positive. Listing filters keys by wildcard and can sort and limit
 * the results. Deletes can be queued and flushed in batches, and temp and archive files are
 * removed in finally blocks.
 */
package com.solnolix.io;

import com.solnolix.config.SystemConfig;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.IOUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.MultipleDeleteResult;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.utils.MultipartUtils;

/**
 * s3 processor. Has everything needed in order to work with S3 system.
 * Supports archiving, setting headers, etc.
 * <p/>
 */
public class CloudStorageProcessor extends BaseCloudStorageProcessor implements SplitReceiver {

  public static final String NAME = "Amazon S3";

  public static final String REQUESTER_PAYS_PROP = "requsterpays";
  public static final String MAX_SIZE_MULTIPART_PROP = "multipartsize";

  private RestS3Service s3Service;
  /**
   * Keys queued by batchDelete. The list is shared by every call on this instance and cleared
   * after each flush, even when the flush fails.
   */
  private List<String> objectsToDelete = new ArrayList<String>();
  /**
   * Zero or below means single-request uploads. A positive value is passed to MultipartUtils as
   * the maximum part size.
   */
  private int maxMulipartSize = -1;

  @Override
  public boolean equals(Object toObject) {
    try {
      // Any exception, such as an empty URL before connect or a null identity, makes the two
      // processors unequal rather than propagating.
      return toObject instanceof CloudStorageProcessor &&
          ((CloudStorageProcessor) toObject).getBucket().equals(getBucket()) &&
          ((CloudStorageProcessor) toObject).getIdentity().equals(getIdentity());
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * if requester pays flag is set to true it means the requestor will pay for transfers
   *
   * @return requester pays flag
   */
  private boolean isRequesterPays() {
    // Reparses the raw parameter string on each call, and defaults to false when the flag is
    // absent.
    LinkedHashMap<String, String> props = Utils.getPropertiesMap(getParameters(), false);
    return Utils.str2Boolean(props.get(REQUESTER_PAYS_PROP), false);
  }

  @Override
  public void connect(String url, String user, String password, boolean passiveMode, String params, Object request) throws Exception {
    super.connect(url, user, password, passiveMode, params, request);

    String endpoint = getEndpoint();

    Jets3tProperties properties = new Jets3tProperties();

    // initialize the java properties
    properties.loadAndReplaceProperties(SystemConfig.instance().getSystemPropertiesAsProperties(), "jets3t.properties");

    String requestSignatureVersion = getRequestSignatureVersion();
    if (!Utils.isNothing(requestSignatureVersion)) {
      // Set only when the chosen name maps to a concrete version. Otherwise jets3t keeps its own
      // setting.
      properties.setProperty("request.signature.version", requestSignatureVersion);
    }

    // Both branches build the service the same way; only a custom, non-default endpoint adds the
    // s3-endpoint property.
    if (Utils.isNothing(endpoint) || Constants.S3_DEFAULT_HOSTNAME.equals(endpoint)) {

      s3Service = new RestS3Service(new AWSCredentials(user, password), null, null, properties);

    } else {
      properties.setProperty("s3service.s3-endpoint", endpoint);
      s3Service = new RestS3Service(new AWSCredentials(user, password), null, null, properties);
    }

    s3Service.setRequesterPaysEnabled(isRequesterPays());

    // When multipartsize is missing, the default argument supplies -1, which means single-request
    // uploads.
    maxMulipartSize = Utils.str2Int(getProperties().getProperty(MAX_SIZE_MULTIPART_PROP, "-1"), -1);
  }

  @Override
  public boolean delete(String folder, String filename) throws Exception {
    TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);
    MultipleDeleteResult result = s3Service.deleteMultipleObjects(
        backetAndFolder.getKey(),
        new String[]{backetAndFolder.getValue() + filename});

    // Success means the result lists at least one deleted object.
    return !result.getDeletedObjectResults().isEmpty();
  }

  public boolean batchDelete(String folder, String filename, boolean force) throws Exception {
    TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);

    // The key uses this call's folder, but the flush below sends every queued key to the bucket
    // resolved on the flushing call, so all queued keys must share a bucket.
    objectsToDelete.add(backetAndFolder.getValue() + filename);

    // Returns true without contacting S3 until maxObjectsInBatch keys are queued or force is set.
    // Example: 2500 queued deletes flush at 1000 and 2000, and the last 500 need a call with
    // force=true.
    if (!force && objectsToDelete.size() != maxObjectsInBatch()) {
      return true;
    }

    try {
      String[] objects = new String[objectsToDelete.size()];
      objects = objectsToDelete.toArray(objects);

      MultipleDeleteResult result = s3Service.deleteMultipleObjects(
          backetAndFolder.getKey(),
          objects);

      return !result.getDeletedObjectResults().isEmpty();
    } finally {
      objectsToDelete.clear();
    }
  }

  @Override
  public int maxObjectsInBatch() {
    return 1000;
  }

  @Override
  public void dumpOutput(final OutputStream outputStream, final String name) throws Exception {
    if (Utils.isNothing(getUrl())) {
      throw new Exception("Bucket name cannot be null");
    }

    String format = getArchiveFormat();
    // Archives the temp file that getOutputStream wrote. With no archive format, tempFile is that
    // same file.
    TypedKeyValue<File, Boolean> fileAndFlag = archiveFile(format,
        new File(FileUtils.getTempFileNameInDataFolder(getCurrentFileName().get())));

    File tempFile = fileAndFlag.getKey();
    File actualFile = null;

    // When an archive was made, actualFile points at the unarchived original, so the finally block
    // removes both files.
    if (Boolean.TRUE.equals(fileAndFlag.getValue())) {
      actualFile = new File(FileUtils.getTempFileNameInDataFolder(getCurrentFileName().get()));
    }

    boolean zipped = fileAndFlag != null && Boolean.TRUE.equals(fileAndFlag.getValue());

    try {

      S3Object fileObject = new S3Object(tempFile);

      setHeaders(fileObject, format, zipped);

      // the current file name may include a folder path;
      // if the stored file name differs (e.g. archived), keep the path
      // and use the name of the stored file

      String key = UrlUtils.stripLeadingSlash(getCurrentFileName().get());

      // Example: the current name "out/data.csv" archived to a file named data.zip gives the key
      // "out/data.zip".
      if (!FilenameUtils.getName(tempFile.getAbsolutePath()).equals(FilenameUtils.getName(key))) {
        String path = FilenameUtils.separatorsToUnix(FilenameUtils.getPath(key));
        key = (Utils.isNothing(path) ? "" : (path + "/")) + FilenameUtils.getName(tempFile.getAbsolutePath());
      }

      fileObject.setKey(key);

      if (maxMulipartSize <= 0) {
        s3Service.putObject(getUrl(), fileObject);
      } else {
        List<StorageObject> objectsToUploadAsMultipart =
            new ArrayList<StorageObject>();
        objectsToUploadAsMultipart.add(fileObject);

        MultipartUtils mpUtils = new MultipartUtils(maxMulipartSize);
        mpUtils.uploadObjects(getUrl(), s3Service, objectsToUploadAsMultipart, null);
      }
    } finally {
      // The uploaded temp file is deleted whether the upload succeeded or not.
      if (tempFile != null) {
        tempFile.delete();
      }

      // the original file left behind
      // if there was an archive
      if (actualFile != null && actualFile.exists()) {
        actualFile.delete();
      }
    }
  }

  @Override
  public InputStream get(String fromFolder, String filename) throws Exception {
    if (Utils.isNothing(getUrl())) {
      throw new Exception("Bucket name cannot be null");
    }

    // The caller owns the returned stream and must close it, as copy, get and move in the base
    // class do.
    S3Object objectComplete = s3Service.getObject(getUrl(), FileUtils.getCorrectFolder(fromFolder) + filename);
    return objectComplete.getDataInputStream();
  }

  @Override
  public List<FileResource> getList(String folder, String filename,
                                    boolean includeFolders, int maxFiles) throws Exception {
    TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);

    // Listing with the "/" delimiter returns only objects directly under the prefix, not those in
    // deeper folders.
    S3Object[] filteredObjects = s3Service.listObjects(backetAndFolder.getKey(),
        backetAndFolder.getValue(), "/");

    if (filteredObjects != null) {

      List<FileResource> files = new ArrayList<FileResource>();

      String wildCard = backetAndFolder.getValue() + filename;
      String orderBy = getWildcardAlgorithm();

      // maxFiles 0 is a probe: the loop stops after the first match and the result is returned
      // unsorted.
      boolean isTest = maxFiles == 0;
      boolean needSort = !includeFolders && FileSorter.needSort(orderBy);

      for (S3Object s3Object : filteredObjects) {
        String name = null;

        if (FilenameUtils.wildcardMatch(s3Object.getKey(), wildCard)) {
          name = FilenameUtils.getName(s3Object.getKey());
        } else {
          continue;
        }

        // A key ending in "/" (a folder marker) has an empty name and is skipped.
        if (Utils.isNothing(name)) {
          continue;
        }

        FileResource fileResource = new FileResource();
        fileResource.setName(name);
        fileResource.setPath(backetAndFolder.getValue());
        fileResource.setIsDirectory(false);
        fileResource.setLastModified(s3Object.getLastModifiedDate().getTime());
        fileResource.setSize(s3Object.getContentLength());

        files.add(fileResource);

        // Without sorting, the loop stops once maxFiles matches are collected. With sorting, all
        // matches are kept so the sorter can choose from the full set.
        if (isTest || (!needSort && maxFiles > 0 && files.size() == maxFiles)) {
          break;
        }
      }

      // A plain limit also goes through FileSorter.sort, which is passed maxFiles. A null listing
      // returns null, not an empty list.
      return !isTest && (needSort || (maxFiles > 0)) ? FileSorter.sort(files, orderBy, maxFiles) : files;
    }

    return null;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getPropsWizardResource() {
    return "com/solnolix/io/s3.xml";
  }

  @Override
  public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
    // proxy settings are ignored
    return new CloudStorageProcessor();
  }

  @Override
  public boolean mkDir(String folder) throws Exception {
    TypedKeyValue<String, String> backetAndFolder = getBacketAndFolder(folder);
    S3Object object = new S3Object();
    // A folder is made as an empty object whose key is the prefix, which getBacketAndFolder ends
    // with "/" when it is non-empty.
    object.setKey(backetAndFolder.getValue());
    return s3Service.putObject(backetAndFolder.getKey(), object) != null;
  }

  @Override
  public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
    if (Utils.isNothing(getUrl())) {
      throw new Exception("Bucket name cannot be null");
    }

    String actualBucket = "";
    String folder = "";
    boolean zipped = false;
    S3Object objectToStore = null;
    String key = null;
    File file = null;

    // the url may be in the format bucket/folder
    int index = getUrl().indexOf("/");
    if (index <= 0) {
      actualBucket = getUrl();
    } else {
      actualBucket = getUrl().substring(0, index);
    }

    String format = getArchiveFormat();

    boolean tempFile = false;

    // Only file streams combine the URL's folder with toFolder. Example: the URL "logs/daily" with
    // toFolder "/in" gives the folder "daily/in/".
    if (in instanceof FileInputStream) {
      if (index > 0) {
        folder = getUrl().substring(index + 1) + "/";
      }

      if (!Utils.isNothing(toFolder)) {
        folder = folder + UrlUtils.stripLeadingSlash(toFolder);
      }
      if (!Utils.isNothing(folder) && folder.lastIndexOf("/") < folder.length() - 1) {
        folder = folder + "/";
      }

      // The stream exposes no file path, so the private "path" field is read by reflection (java.io
      // is opened to the program at its start).
      Field pathField = FileInputStream.class.getDeclaredField("path");
      pathField.setAccessible(true);

      final String path = (String) pathField.get(in);

      // With no archive format, file is the caller's source file and zipped is false, so the
      // finally block leaves it alone.
      TypedKeyValue<File, Boolean> ret = archiveFile(format, new File(path));
      file = ret.getKey();
      zipped = ret.getValue();

      if (file == null) {
        return new IoStatus(false);
      }

      objectToStore = new S3Object(file);

      // An empty or wildcard filename keeps the stored file's own name, so an archived upload
      // keeps the archive's name.
      key = folder + (Utils.isNothing(filename) || FileUtils.isWildCard(filename) ?
          FilenameUtils.getName(file.getAbsolutePath()) :
          FileUtils.getFileNameWithExtFromOtherFilename(filename, file.getAbsolutePath()));
    } else {
      if (in == null) {
        return new IoStatus(false);
      } else if (in instanceof ByteArrayInputStream) {
        objectToStore = new S3Object();
        objectToStore.setDataInputStream(in);
        // available() gives the bytes left in a byte-array stream, which is its full length when
        // it is unread.
        objectToStore.setContentLength(in.available());
      } else {
        // Other stream types are copied to a temp file so that S3Object gets a file with a known
        // length. The tempFile flag ensures the copy is deleted.
        file = new File(FileUtils.getTempFileNameInDataFolder(null));
        try (OutputStream outputStream = new FileOutputStream(file)) {
          IOUtils.copy(in, outputStream);
        }
        tempFile = true;
        objectToStore = new S3Object(file);
      }

      // Non-file streams use only toFolder for the key; the URL's folder part is not added.
      key = FileUtils.getCorrectFolder(toFolder) + filename;
    }

    try {
      objectToStore.setKey(key);
      setHeaders(objectToStore, format, zipped);

      if (maxMulipartSize <= 0) {
        s3Service.putObject(actualBucket, objectToStore);
      } else {
        List<StorageObject> objectsToUploadAsMultipart =
            new ArrayList<StorageObject>();
        objectsToUploadAsMultipart.add(objectToStore);

        MultipartUtils mpUtils = new MultipartUtils(maxMulipartSize);
        mpUtils.uploadObjects(actualBucket, s3Service, objectsToUploadAsMultipart, null);
      }

      return new IoStatus(true);
    } finally {
      // Only files created here (an archive or a spooled copy) are deleted, never the caller's own
      // source file.
      if ((zipped || tempFile) && file != null) {
        file.delete();
      }
    }
  }

  @Override
  public int rank() {
    return 5;
  }

  @Override
  public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
    TypedKeyValue<String, String> from = getBacketAndFolder(fromFolder);

    // A missing source returns false rather than throwing.
    if (s3Service.isObjectInBucket(
        from.getKey(),
        from.getValue() + filename)) {

      // Both lookups use the same connected URL, so the source and target share a bucket and
      // differ only in prefix.
      TypedKeyValue<String, String> to = getBacketAndFolder(toFolder);

      Map<String, Object> ret =
          s3Service.renameObject(from.getKey(),
              from.getValue() + filename,
              new S3Object(to.getValue() + toFilename));

      // A non-empty result map counts as a successful rename.
      return ret != null&& !ret.isEmpty();
    }

    return false;
  }

  @Override
  public String getActualName(String name) {
    // do nothing
    return null;
  }
}
