/*
 * Abstract base for the roots of file trees. It adds connection settings (URL, user, password,
 * proxy URL and port, passive mode) to the folder attributes and implements SecuritySubject.
 * Subclasses supply the IO processor, the processor type shown in the row, and whether the full
 * path is stored. @Reader methods convert stored values on load and @Writer methods produce the
 * values to store. The password is encrypted with the client certificate key on write and
 * decrypted on read.
 */
package com.solnolix.ide.node.file;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.service.FolderNodeService;
import com.solnolix.ide.node.file.service.RootFolderNodeService;
import com.solnolix.io.IoProcessor;
import com.solnolix.license.ClientCertificate;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Reader;
import com.solnolix.mvc.model.Setter;
import com.solnolix.mvc.model.Writer;
import com.solnolix.resource.Resource;
import com.solnolix.security.SecuritySubject;
import com.solnolix.service.Service;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Null;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.encryption.SymmetricEncryptor;

import java.util.ArrayList;
import java.util.List;

public abstract class RootFolderNode extends FolderNode implements SecuritySubject {
  public static final String NODE_URL = "rootnodeurl";
  public static final String NODE_USER = "rootnodeuser";
  public static final String NODE_PASSWORD = "rootnodepassword";
  public static final String NODE_PROXY_URL = "rootnodeproxyurl";
  public static final String NODE_PROXY_PORT = "rootnodeproxyport";
  public static final String NODE_PASSIVE_MODE = "rootnodepassivemode";
  private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.file.view.RootFolderNodeEditor";
  /**
   * Static list shared by all roots and returned directly by canBeAddedTo(); it pairs ContentNode
   * with EXACT_MATCH and RootFolderNode with SUBCLASS.
   */
  private static final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> NODE_CAN_BE_ADDED_TO = new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();

  static {
    NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(ContentNode.class, EXACT_MATCH));
    NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(RootFolderNode.class, SUBCLASS));
  }

  public RootFolderNode(final String name) {
    super(name);

    // init() runs here, before any subclass constructor body or field initialiser, so overrides
    // cannot rely on subclass fields.
    init();
  }

  public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
    return NODE_CAN_BE_ADDED_TO;
  }

  public boolean canBeDeleted() {
    return true;
  }

  public boolean canBePersisted() {
    return true;
  }

  public String decrypt(final String value) {
    // On failure the error is logged at level 3 and the input is returned unchanged, so an
    // undecryptable value passes through as is.
    try {
      return SymmetricEncryptor.decryptPassword(ClientCertificate.instance().getKey(), value);
    } catch (Exception ex) {
      DefaultExceptionHandler.instance().logException(3, this,
          Resource.ERROR_DECRYPTING.getValue(), ex);
    }

    return value;
  }

  public String encrypt(final String value) {
    // Unlike decrypt, a failure here returns null, so the password would be stored as null.
    try {
      return SymmetricEncryptor.encryptPassword(ClientCertificate.instance().getKey(), value);
    } catch (Exception ex) {
      DefaultExceptionHandler.instance().logException(3, this,
          Resource.ERROR_ENCRYPTING.getValue(), ex);
    }

    return null;
  }

  public String getActions() {
    return "view";
  }

  public String getAddNodeEditorClass() {
    return null;
  }

  @Reader(name = NODE_PASSWORD)
  public Object getDecryptedPassword(final Object value) {
    // A missing stored value stays null; anything else is turned into a string and decrypted.
    if (value == null)
      return null;

    return decrypt(value.toString());
  }

  public String getEditorClass() {
    return EDITOR_CLASS_NAME;
  }

  @Writer(name = NODE_PASSWORD)
  public Object getEncryptedPassword() {
    // The stored form is always derived from the current plain password, and a null password
    // stores nothing.
    final String pswd = getPassword();

    if (pswd == null)
      return null;

    return encrypt(pswd);
  }

  @Getter(name = NODE_PASSIVE_MODE)
  public Boolean getPassiveMode() {
    final Boolean ret = (Boolean) getAttributeValue(NODE_PASSIVE_MODE);

    // A missing attribute reads as false.
    return ret != null ? ret : false;
  }

  @Getter(name = NODE_PASSWORD)
  public String getPassword() {
    return (String) getAttributeValue(NODE_PASSWORD);
  }

  public abstract String getProcessorType();

  @Getter(name = NODE_PROXY_PORT)
  public Number getProxyPort() {
    return (Number) getAttributeValue(NODE_PROXY_PORT);
  }

  @Getter(name = NODE_PROXY_URL)
  public String getProxyUrl() {
    return (String) getAttributeValue(NODE_PROXY_URL);
  }

  public abstract IoProcessor getResourceProcessor();

  public String[] getRow() {
    // Only two columns, name and the subclass's processor type, replacing the four-column folder
    // row.
    return new String[]{getName(), getProcessorType()};
  }

  public Class<? extends Service> getServiceClass(final String method) {
    // Expanding a root uses the same service as plain folders; every other call goes to the root
    // service.
    if ("expandNode".equals(method))
      return FolderNodeService.class;

    return RootFolderNodeService.class;
  }

  @Getter(name = NODE_URL)
  public String getUrl() {
    return (String) getAttributeValue(NODE_URL);
  }

  @Getter(name = NODE_USER)
  public String getUser() {
    return (String) getAttributeValue(NODE_USER);
  }

  public abstract void init();

  public boolean isAddAllowed() {
    return true;
  }

  public boolean isAddChangesModel() {
    return true;
  }

  public boolean isAddToChangesModel() {
    return false;
  }

  public boolean isCopyAllowed() {
    return true;
  }

  public boolean isCutAllowed() {
    return true;
  }

  public boolean isLeafOf(final IdeNode node) {
    // Returns false for any RootFolderNode, so one root is never treated as a leaf of another.
    return !this.getClass().getName().equals(node.getClass().getName()) && !(node instanceof RootFolderNode);
  }

  @Reader(name = FULL_FILE_NAME)
  public Object readFullFileName(final Object value) {
    // When the path is stored, separators become Unix style and the folder name is set to the text
    // after the last '/', so "/home/u/proj" gives "proj"; otherwise the Null.NULL marker is
    // returned instead of a path.
    if (storePath()) {
      final String path = FilenameUtils.separatorsToUnix(FilenameUtils.normalizeNoEndSeparator(Utils.makeString(value)));
      setFolderName(path.substring(path.lastIndexOf('/') + 1));

      return path;
    }

    return Null.NULL;
  }

  @Reader(name = NODE_PASSIVE_MODE)
  public Object readPassiveMode(final Object value) {
    // A missing value stays null; any other value is parsed as a string, with null as the fallback
    // for text that is not a boolean.
    if (value == null)
      return null;

    return Utils.str2Boolean(Utils.makeString(value), null);
  }

  @Reader(name = NODE_PROXY_PORT)
  public Object readProxyPort(final Object value) {
    // A missing or unparsable port becomes -1, the same value FTP and SFTP roots pass when no port
    // is set.
    if (value == null)
      return -1;

    return Utils.str2Number(value.toString(), -1);
  }

  @Setter(name = NODE_PASSIVE_MODE)
  public void setPassiveMode(final Boolean value) {
    setAttributeValue(NODE_PASSIVE_MODE, value);
  }

  @Setter(name = NODE_PASSWORD)
  public void setPassword(final String value) {
    setAttributeValue(NODE_PASSWORD, value);
  }

  @Setter(name = NODE_PROXY_PORT)
  public void setProxyPort(final Number value) {
    setAttributeValue(NODE_PROXY_PORT, value);
  }

  @Setter(name = NODE_PROXY_URL)
  public void setProxyUrl(final String value) {
    setAttributeValue(NODE_PROXY_URL, value);
  }

  @Setter(name = NODE_URL)
  public void setUrl(final String value) {
    setAttributeValue(NODE_URL, value);
  }

  @Setter(name = NODE_USER)
  public void setUser(final String value) {
    setAttributeValue(NODE_USER, value);
  }

  public abstract boolean storePath();

  public abstract boolean supportsDirrectDownload();

  public boolean supportsFilter() {
    // Filtering is turned off for the root itself but stays on for its children.
    return false;
  }

  public boolean supportsFilterForChildren() {
    return true;
  }

  @Writer(name = FULL_FILE_NAME)
  public Object writeFullFileName() {
    // Writes null when storePath() is false, matching readFullFileName, so such roots never save a
    // path.
    return storePath() ? getFullFileName() : null;
  }
}
