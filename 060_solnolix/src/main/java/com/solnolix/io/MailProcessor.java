/*
 * Moves data between a mail account and the rest of the I/O framework: written output is sent as
 * an email, and reads pull message bodies or attachments from a mailbox. connect splits the URL
 * into host, port and file, then readOutboundProps and readInboundProps fill the shared properties
 * object and the credential and file-name fields. dumpOutput sends the text buffered in a stream
 * from getOutputStream through Mailer. get(String, String) and getList each open their own store
 * and folder, filter the messages and close both before returning. connect must run first, because
 * the other paths read properties, which is null until then.
 */
package com.solnolix.io;

import com.sun.mail.util.BASE64DecoderStream;
import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.IOCase;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;

/**
 * Most of the instance state below is set by connect, so one instance carries the settings of a
 * single connection. The send path and the receive path read that state afterwards.
 */
public class MailProcessor implements IoProcessor, SplitReceiver {
  public static final String MAIL = "email";
  public static final String NAME = "Email";

  /**
   * Maps display labels to JavaMail store protocol names; readInboundProps uses it to translate
   * the inbound-protocol setting, for example "IMAP using SSL" becomes "imaps".
   */
  private static final Map<String, String> PROTOCOLS = new HashMap();

  /**
   * Keys looked up in the parsed params: readOutboundProps turns them into mail.* settings and
   * dumpOutput turns them into message fields.
   */
  public static final String OUTBOUND_PROTOCOL = "outbound-protocol";
  public static final String OUTBOUND_HOST = "outbound-host";
  public static final String OUTBOUND_PORT = "outbound-port";
  public static final String OUTBOUND_USER = "outbound-user";
  public static final String OUTBOUND_PASSWORD = "outbound-password";
  public static final String OUTBOUND_FROM = "outbound-from";
  public static final String OUTBOUND_TO = "outbound-to";
  public static final String OUTBOUND_CC = "outbound-cc";
  public static final String OUTBOUND_BCC = "outbound-bcc";
  public static final String OUTBOUND_SUBJECT = "outbound-subject";
  public static final String OUTBOUND_MESSAGE = "outbound-message";
  public static final String OUTBOUND_FOLDER = "outbound-folder";
  public static final String OUTBOUND_FILE = "outbound-file";
  public static final String OUTBOUND_CONTENT_TYPE = "outbound-content-type";
  public static final String OUTBOUND_HEADER = "outbound-header";
  public static final String OUTBOUND_FOOTER = "outbound-footer";

  /**
   * Keys for the receive side, read by readInboundProps, get(String, String) and getList from the
   * properties object that connect builds.
   */
  public static final String INBOUND_PROTOCOL = "inbound-protocol";
  public static final String INBOUND_DELETE = "inbound-delete";
  public static final String INBOUND_HOST = "inbound-host";
  public static final String INBOUND_PORT = "inbound-port";
  public static final String INBOUND_FROM = "inbound-from";
  public static final String INBOUND_SUBJECT = "inbound-subject";
  public static final String INBOUND_USER = "inbound-user";
  public static final String INBOUND_PASSWORD = "inbound-password";
  public static final String INBOUND_FOLDER = "inbound-folder";
  public static final String INBOUND_DUMP_FOLDER = "inbound-dump-folder";
  public static final String INBOUND_FILE = "inbound-file";
  public static final String INBOUND_TEXT = "inbound-text";
  public static final String INBOUND_RECEIVED_AFTER = "inbound-received-after";
  public static final String INBOUND_RECEIVED_BEFORE = "inbound-received-before";
  public static final String INBOUND_ONLY_UNREAD = "inbound-only-unread";

  /**
   * These two keys have no public constant. Server-side search defaults to false in both readers;
   * stop.on.first defaults to true in get but false in getList.
   */
  private static final String INBOUND_SERVER_SIDE_SEARCH = "server.side.search";
  private static final String INBOUND_STOP_ON_FIRST = "stop.on.first";

  /**
   * Charset that dumpOutput uses to decode the buffered output; when empty, the platform default
   * charset applies.
   */
  public static final String ENCODING_PROP = "outbound-charencoding";

  /**
   * Built by connect from the params string plus derived mail.* entries. It is handed to
   * Session.getInstance and read by every send and receive path.
   */
  private Properties properties;

  private String outFileName;
  private String outUser;
  private String outPassword;
  private String outFolder;

  /**
   * Lower-case JavaMail store protocol; it also forms the "mail.<protocol>.host" key used to look
   * up the inbound host.
   */
  private String inboundProtocol;
  private String inUser;
  private String inPassword;
  /**
   * Wildcard pattern for attachment file names. When it is empty, plain-text message bodies are
   * returned and every attachment matches.
   */
  private String inFileNames;

  static {
    // Only these four labels are translated; any other value is lower-cased as it stands by
    // readInboundProps.
    PROTOCOLS.put("IMAP", "imap");
    PROTOCOLS.put("POP3", "pop3");
    PROTOCOLS.put("IMAP using SSL", "imaps");
    PROTOCOLS.put("POP3 using SSL", "pop3s");
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#connect(java.lang.String,
   * java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.Object)
   */
  @Override
  public void connect(String url, String user, String password,
                      boolean passiveMode, String params, Object request) throws Exception {

    // Parses the free-form params string into key/value pairs; these become the source that both
    // prop readers copy from.
    Properties props = Utils.getProperties(params);

    // A fresh object on each call, so a second connect replaces every setting from the first
    // rather than merging with it.
    properties = new Properties();

    String host = null;
    String port = null;
    String fileNames = null;

    if (!Utils.isNothing(url)) {
      // Tries the structured parser first. On any exception it falls back to getHostPortAndFile,
      // whose nested result holds the host, then a pair of port and file.
      try {
        host = UrlUtils.parseUrl(url, UrlUtils.URL_PARTS.HOST);
        port = UrlUtils.parseUrl(url, UrlUtils.URL_PARTS.PORT);
        fileNames = UrlUtils.parseUrl(url, UrlUtils.URL_PARTS.FILENAME);
      } catch (Exception ex) {
        final TypedKeyValue<String, TypedKeyValue<String, String>> values = UrlUtils.getHostPortAndFile(url);

        host = values.getKey();
        port = values.getValue().getKey();
        fileNames = values.getValue().getValue();
      }
    }

    // Both readers copy all of props into properties and then add their own mail.<protocol>.*
    // keys. Inbound runs second, so if both sides name the same protocol, the inbound host, port
    // and user win.
    readOutboundProps(props, properties, host, port, user, password, fileNames);
    readInboundProps(props, properties, host, port, user, password, fileNames);
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#copy(com.solnolix.io.IoProcessor,
   * java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public IoStatus copy(IoProcessor processor, String fromFolder,
                       String toFolder, String filename, String toFilename) throws Exception {
    // Starts as a non-continue status so that the finally block skips done() when get finds
    // nothing or put throws.
    InputStream in = null;
    IoStatus ret = new IoStatus(false);

    try {
      in = get(fromFolder, filename);

      // A null stream means no message or attachment matched the filters, and the copy reports
      // that without calling put.
      if (in == null)
        return ret;

      ret = processor.put(toFolder, toFilename, in);
    } finally {
      if (in != null)
        in.close();

      // done() is only consulted after a successful put; here it always returns true, so the
      // status stays as put left it.
      if (ret.isContinue())
        ret.setContinue(done());
    }

    return ret;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#delete(java.lang.String,
   * java.lang.String)
   */
  @Override
  public boolean delete(String folder, String filename) throws Exception {
    // Messages can only be removed through the inbound-delete setting during get, which flags each
    // matched message and expunges it on close.
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#disconnect()
   */
  @Override
  public void disconnect() {

  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#done()
   */
  @Override
  public boolean done() throws Exception {
    // Each receive call opens and closes its own store, so there is no pending work to finish.
    return true;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#dumpOutput(java.io.OutputStream,
   * java.lang.String)
   */
  @Override
  public void dumpOutput(OutputStream outputStream, String name)
      throws Exception {
    // Collects everything Mailer.sendMail needs. Each configured value first passes through
    // getPathUsingAppFolders, the same resolution connect applies to settings.
    final MailParams params = new MailParams();

    params.setProperties(properties);
    // The outbound credentials go into both the mail-specific and the generic user and password
    // slots of the parameters.
    params.setMailUser(outUser);
    params.setMailPassword(outPassword);
    params.setUser(outUser);
    params.setPassword(outPassword);
    params.setFrom(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_FROM)));
    params.setTo(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_TO)));
    params.setCc(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_CC)));
    params.setBcc(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_BCC)));
    params.setSubject(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_SUBJECT)));

    // The configured outbound message is only a fallback body; text written to the stream replaces
    // it below.
    String message = SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_MESSAGE));

    params.setHeader(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_HEADER)));
    params.setFooter(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(OUTBOUND_FOOTER)));

    final String encoding = SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(ENCODING_PROP));
    String theMessage = null;

    // The stream must be the ByteArrayOutputStream handed out by getOutputStream; any other stream
    // type makes this cast throw ClassCastException.
    if (outputStream != null) {
      if (Utils.isNothing(encoding))
        theMessage = new String(((ByteArrayOutputStream) outputStream).toByteArray());
      else
        theMessage = new String(((ByteArrayOutputStream) outputStream).toByteArray(), encoding);
    }

    // For example, if nothing was written to the stream, theMessage is empty and the
    // outbound-message property is sent as the body.
    if (!Utils.isNothing(theMessage))
      message = theMessage;

    params.setMessage(message);
    params.setFolder(outFolder);

    // An attachment is added only when the outbound file names an existing file; a missing file is
    // dropped without an error and the mail is still sent.
    if (!Utils.isNothing(outFileName) && FileUtils.fileExists(outFileName))
      params.setFile(outFileName);

    Mailer.sendMail(params);
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#get(com.solnolix.io.IoProcessor,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public IoStatus get(IoProcessor processor, String fromFolder,
                      String toFolder, String filename) throws Exception {
    // Works like copy, except that the destination keeps the source filename instead of a separate
    // target name.
    InputStream in = null;
    IoStatus ret = new IoStatus(false);
    try {
      in = get(fromFolder, filename);

      // Returns a new non-continue status; the finally block still closes nothing, and done() is
      // not called.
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

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#get(java.lang.String, java.lang.String)
   */
  @Override
  public InputStream get(String fromFolder, String filename) throws Exception {
    // Supplies the inbound credentials stored by readInboundProps; store.connect below also passes
    // them explicitly.
    final Authenticator auth = new Authenticator() {
      public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(inUser, inPassword);
      }
    };

    // When a dump folder is set, matching attachments are written to disk there instead of being
    // returned as streams.
    final String inDumpFolder = SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(INBOUND_DUMP_FOLDER));
    final String inText = SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(INBOUND_TEXT));
    String theFolder = properties.getProperty(INBOUND_FOLDER);

    // Falls back to the INBOX folder when no inbound folder is configured.
    theFolder = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theFolder) ? "INBOX" : theFolder));

    // Both bounds are parsed with the default date format; a null result disables that bound in
    // the filter loop.
    final Date receivedAfter = Utils.str2Date(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(INBOUND_RECEIVED_AFTER)),
                                              null, Resource.DEF_DATE_FORMAT.getValue());
    final Date receivedBefore = Utils.str2Date(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(INBOUND_RECEIVED_BEFORE)),
                                               null, Resource.DEF_DATE_FORMAT.getValue());
    // Besides marking matched messages as deleted, this flag also chooses the folder open mode and
    // whether close expunges.
    final boolean deleteAfterRead = Utils.str2Bool(properties.getProperty(INBOUND_DELETE), false);
    final boolean onlyUnread = Utils.str2Bool(properties.getProperty(INBOUND_ONLY_UNREAD), false);
    final String fromToCheck = properties.getProperty(INBOUND_FROM);
    String subjectToCheck = properties.getProperty(INBOUND_SUBJECT);

    // The inbound host stored by readInboundProps under the protocol-specific key. The containment
    // test below needs it to be non-null whenever a filename is passed.
    final String url = properties.getProperty("mail." + inboundProtocol + ".host");

    boolean exactSubject = false;
    // A filename counts as a subject pattern only when it is unrelated to the host. With host
    // "mailhost", filename "Report*" sets exactSubject, while "mailhost" or "mailhost/x" does not,
    // because those names just echo the URL.
    if (!Utils.isNothing(filename) && !url.contains(filename) && !filename.contains(url))
      exactSubject = true;

    final boolean serverSideSearch = Utils.str2Bool(properties.getProperty(INBOUND_SERVER_SIDE_SEARCH), false);
    // With the default of true, only the streams of the first message that yields any content are
    // returned.
    final boolean stopOnFirst = Utils.str2Bool(properties.getProperty(INBOUND_STOP_ON_FIRST), true);

    Folder folder = null;
    final Session session = Session.getInstance(properties, auth);
    Store store = null;

    try {
      store = session.getStore(inboundProtocol);

      store.connect(url, inUser, inPassword);

      folder = store.getFolder(theFolder);

      // Write access is needed only to set the DELETED flag; otherwise the folder is opened
      // read-only.
      folder.open(deleteAfterRead ? Folder.READ_WRITE : Folder.READ_ONLY);

      Message[] messages;
      SearchTerm searchTerm = null;
      // Set from inside the custom SearchTerm whenever it accepts a subject. Once set, the local
      // subject check in the loop is skipped for every message.
      final AtomicBoolean alreadyMatched = new AtomicBoolean(false);
      if (exactSubject) {
        // With server-side search, the subject wildcard test runs inside folder.search. Without
        // it, the filename simply replaces the configured subject pattern for the local check.
        if (serverSideSearch) {
          // use server side matching
          searchTerm = new SearchTerm() {
            public boolean match(Message message) {
              try {
                final boolean found = FilenameUtils.wildcardMatch(message.getSubject(), filename,
                                                                  IOCase.INSENSITIVE);
                if (found)
                  alreadyMatched.set(true);
                return found;
              } catch (MessagingException ex) {
                Logger.log(3, this, "Error matching message", ex);
              }
              return false;
            }
          };
        } else {
          // From here on, the local subject filter in the loop uses the caller's filename instead
          // of the inbound-subject property.
          subjectToCheck = filename;
          // use local matching
          if (onlyUnread)
            searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
        }
      } else {
        if (onlyUnread)
          searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
      }

      FetchProfile fp = new FetchProfile();

      // With no search term, every message in the folder is examined.
      messages = searchTerm != null ? folder.search(searchTerm) : folder.getMessages();

      final List<TypedKeyValue<Boolean, InputStream>> result = new ArrayList<TypedKeyValue<Boolean, InputStream>>();

      // Prefetches the envelope, flags, content info and the X-mailer header for all selected
      // messages in one request, before the loop reads subjects and contents.
      fp = new FetchProfile();
      fp.add(FetchProfile.Item.ENVELOPE);
      fp.add(UIDFolder.FetchProfileItem.FLAGS);
      fp.add(UIDFolder.FetchProfileItem.CONTENT_INFO);
      fp.add("X-mailer");

      folder.fetch(messages, fp);

      // When no filter is set, the loop takes the messages in folder order, and each one that
      // yields content counts as a match.
      final boolean hasFilter = receivedAfter != null || receivedBefore != null
          || !Utils.isNothing(fromToCheck) || !Utils.isNothing(subjectToCheck);

      if (messages != null) {
        for (final Message message : messages) {
          final String subject = message.getSubject();
          // The received date is fetched only when a date bound exists, because it is needed for
          // nothing else here.
          final Date received = receivedAfter != null || receivedBefore != null ? message.getReceivedDate() : null;

          if (hasFilter) {
            // Messages on the wrong side of either configured bound, as judged by
            // Utils.compareDate, are skipped.
            if (receivedAfter != null && Utils.compareDate(receivedAfter, received) >= 0) continue;
            if (receivedBefore != null && Utils.compareDate(receivedBefore, received) <= 0) continue;

            if (!Utils.isNothing(fromToCheck)) {
              // Only the first From address is checked, by plain case-sensitive substring. A
              // message with no From address passes this filter.
              final Address[] addresses = message.getFrom();
              final String from = addresses != null && addresses.length > 0
                  ? addresses[0].toString()
                  : null;

              if (!Utils.isNothing(from) && !from.contains(fromToCheck)) continue;
            }

            // Wildcard subject match, ignoring case. Messages with an empty subject pass, as does
            // every message once the server-side term has matched.
            if (!alreadyMatched.get() && !Utils.isNothing(subject) && !Utils.isNothing(subjectToCheck) && !FilenameUtils.wildcardMatch(subject,
                                                                                                                                      subjectToCheck, IOCase.INSENSITIVE))
              continue;
          }

          boolean matches = false;

          // Text messages yield a String here and multipart messages yield a Multipart; other
          // content types produce nothing.
          final Object content = message.getContent();

          // A plain body is taken only when no attachment pattern is set. The false key marks it
          // as non-attachment data for getStream.
          if (content instanceof String && Utils.isNothing(inFileNames)) {
            result.add(new TypedKeyValue<Boolean, InputStream>(false, Utils.getInputStreamFromString((String) content)));
            matches = true;
          } else if (content instanceof Multipart) {
            final Multipart multipart = (Multipart) content;

            // Each top-level part is searched recursively; parts without usable content add
            // nothing.
            for (int i = 0; i < multipart.getCount(); i++) {
              final List<TypedKeyValue<Boolean, InputStream>> streams = getAttachments(multipart.getBodyPart(i),
                                                                                       inFileNames, inDumpFolder,
                                                                                       inText);

              if (streams != null && !streams.isEmpty()) {
                result.addAll(streams);
                matches = true;
              }
            }
          }

          // Only messages that produced at least one stream are flagged. The deletion takes effect
          // when the folder is closed with expunge in the finally block.
          if (matches) {
            if (deleteAfterRead) {
              message.setFlag(Flags.Flag.DELETED, true);
            }

            if (stopOnFirst)
              break;
          }
        }
      }

      // All collected streams are reduced to one; the others are discarded without being read.
      return getStream(result);
    } finally {
      // Closing with true expunges the messages flagged as deleted; that happens only when
      // deleteAfterRead is set.
      if (folder != null && folder.isOpen())
        folder.close(deleteAfterRead);

      if (store != null && store.isConnected())
        store.close();
    }
  }

  /**
   * Chooses the single stream that get returns from everything collected across messages and
   * parts.
   */
  private InputStream getStream(List<TypedKeyValue<Boolean, InputStream>> streams) throws Exception {
    // Null tells callers that nothing matched; copy, get and move all stop on it.
    if (streams == null || streams.isEmpty())
      return null;

    if (streams.size() == 1)
      return streams.get(0).getValue();

    InputStream stream = null;

    // prefer an attachment that was read into memory and has data
    for (final TypedKeyValue<Boolean, InputStream> keyValue : streams) {
      if (Boolean.TRUE.equals(keyValue.getKey())) {
        stream = keyValue.getValue();
        if (stream instanceof ByteArrayInputStream && stream.available() > 0)
          break;
      }
    }

    // Reached only when no entry is an attachment; for [text1, text2] the first text body is
    // returned.
    if (stream == null)
      stream = streams.get(0).getValue();

    return stream;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#get(java.lang.String, java.lang.String,
   * java.lang.String)
   */
  @Override
  public boolean get(String fromFolder, String toFolder, String filename)
      throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /**
   * Walks a body part tree. It returns attachments that match fileToCheck as in-memory streams,
   * plus text parts, and dumps attachments to folderToDump when one is given.
   */
  private List<TypedKeyValue<Boolean, InputStream>> getAttachments(BodyPart part, String fileToCheck,
                                                                   String folderToDump,
                                                                   String textToCheck) throws Exception {
    final List<TypedKeyValue<Boolean, InputStream>> result = new ArrayList<TypedKeyValue<Boolean, InputStream>>();

    final Object content = part.getContent();

    // Content that is neither a stream nor a String is only searched further if it is a Multipart;
    // any other object yields an empty list.
    if (!(content instanceof InputStream) && !(content instanceof String)) {
      if (content instanceof Multipart) {
        final Multipart multipart = (Multipart) content;

        for (int i = 0; i < multipart.getCount(); i++) {
          BodyPart bodyPart = multipart.getBodyPart(i);

          result.addAll(getAttachments(bodyPart, fileToCheck,
                                       folderToDump, textToCheck));

        }
      }

      return result;
    }

    // A part counts as an attachment when its disposition says so or when it carries a file name.
    if ("attachment".equalsIgnoreCase(part.getDisposition()) ||
        (!Utils.isNothing(part.getFileName()))) {
      // An empty pattern accepts every attachment; otherwise the file name is wildcard-matched,
      // ignoring case.
      if (Utils.isNothing(fileToCheck) ||
          (!Utils.isNothing(fileToCheck) && FilenameUtils.wildcardMatch(part.getFileName(), fileToCheck, IOCase.INSENSITIVE))) {
        // A dumped attachment adds nothing to the result, so a message whose only match is dumped
        // does not count as matched in get.
        if (!Utils.isNothing(folderToDump)) {
          // keep only the last path element so the attachment stays inside the dump folder
          String dumpName = part.getFileName();
          // For example, "../x/report.pdf" becomes "report.pdf".
          if (dumpName != null)
            dumpName = new File(dumpName).getName();

          FileUtils.copyFile(part.getInputStream(),
                             new File(folderToDump + "/" + dumpName));
        } else {
          // not very efficient

          if (part.getInputStream() instanceof BASE64DecoderStream) {
            // Both branches decode the whole attachment into memory through the DataHandler; the
            // true key marks these entries as attachments for getStream.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
              part.getDataHandler().writeTo(bos);
              final ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray(), 0, bos.size());
              result.add(new TypedKeyValue<Boolean, InputStream>(true, in));
            }
          } else {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
              part.getDataHandler().writeTo(bos);
              result.add(new TypedKeyValue<Boolean, InputStream>(true, new ByteArrayInputStream(bos.toByteArray())));
            }
          }
        }
      }
    } else {
      // A non-attachment text part is returned with a false key so that getStream prefers real
      // attachments over it.
      if (content instanceof String) {
        result.add(new TypedKeyValue(false,
                                     Utils.getInputStreamFromString((String) content)));
      } else {
        // A non-attachment part whose content is a raw stream is dropped.
        return new ArrayList<TypedKeyValue<Boolean, InputStream>>();
      }
    }

    return result;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getList(java.lang.String,
   * java.lang.String, boolean, int)
   */
  @Override
  public List<FileResource> getList(String actualFolder, String actualFilename, boolean includeFolders, int maxFiles)
      throws Exception {
    // Lists the matching messages as entries named by their subject, with the received time as the
    // last-modified value.
    final List<FileResource> list = new ArrayList<FileResource>();

    final Authenticator auth = new Authenticator() {
      public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(inUser, inPassword);
      }
    };

    String theFolder = properties.getProperty(INBOUND_FOLDER);

    theFolder = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theFolder) ? "INBOX" : theFolder));

    final Date receivedAfter = Utils.str2Date(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(INBOUND_RECEIVED_AFTER)),
                                              null, Resource.DEF_DATE_FORMAT.getValue());
    final Date receivedBefore = Utils.str2Date(SystemConfig.instance().getPathUsingAppFolders(properties.getProperty(INBOUND_RECEIVED_BEFORE)),
                                               null, Resource.DEF_DATE_FORMAT.getValue());
    final boolean serverSideSearch = Utils.str2Bool(properties.getProperty(INBOUND_SERVER_SIDE_SEARCH), false);
    final boolean onlyUnread = Utils.str2Bool(properties.getProperty(INBOUND_ONLY_UNREAD), false);
    String subjectToCheck = properties.getProperty(INBOUND_SUBJECT);

    Folder folder = null;
    final Session session = Session.getInstance(properties, auth);
    Store store = null;

    // Defaults to false here, unlike in get, so the listing returns every match up to maxFiles.
    final boolean stopOnFirst = Utils.str2Bool(properties.getProperty(INBOUND_STOP_ON_FIRST), false);

    try {
      store = session.getStore(inboundProtocol);

      store.connect(properties.getProperty("mail." + inboundProtocol + ".host"), inUser, inPassword);

      folder = store.getFolder(theFolder);

      // Always read-only: listing never changes flags or deletes.
      folder.open(Folder.READ_ONLY);

      Message[] messages;
      SearchTerm searchTerm = null;
      final AtomicBoolean alreadyMatched = new AtomicBoolean(false);
      // A non-empty name becomes the subject pattern. Local matching here also restricts the
      // search to unread messages, whatever inbound-only-unread says.
      if (!Utils.isNothing(actualFilename)) {
        if (serverSideSearch) {
          // use server side matching
          searchTerm = new SearchTerm() {
            public boolean match(Message message) {
              try {
                final boolean found = FilenameUtils.wildcardMatch(message.getSubject(), actualFilename,
                                                                  IOCase.INSENSITIVE);
                if (found)
                  alreadyMatched.set(true);
                return found;
              } catch (MessagingException ex) {
                Logger.log(3, this, "Error matching message", ex);
              }
              return false;
            }
          };
        } else {
          subjectToCheck = actualFilename;
          // use local matching
          searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
        }
      } else {
        if (onlyUnread)
          searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
      }

      // Without a search term, every message in the folder is a candidate.
      messages = searchTerm != null ? folder.search(searchTerm) : folder.getMessages();

      final String fromToCheck = properties.getProperty(INBOUND_FROM);

      final boolean hasFilter = receivedAfter != null || receivedBefore != null
          || !Utils.isNothing(fromToCheck) || !Utils.isNothing(subjectToCheck);

      // Prefetching happens only when filters apply or the listing is unlimited; with a limit and
      // no filter, messages are read one by one as the loop visits them.
      if (hasFilter || maxFiles <= 0) {
        final FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(UIDFolder.FetchProfileItem.FLAGS);
        fp.add("X-mailer");

        folder.fetch(messages, fp);
      }

      if (messages != null) {
        for (final Message message : messages) {
          // Read for every message here, because the received date also becomes the entry's
          // last-modified time.
          final Date received = message.getReceivedDate();
          final String subject = message.getSubject();

          if (hasFilter) {
            if (receivedAfter != null && Utils.compareDate(receivedAfter, received) >= 0) continue;
            if (receivedBefore != null && Utils.compareDate(receivedBefore, received) <= 0) continue;

            if (!Utils.isNothing(fromToCheck)) {
              final Address[] addresses = message.getFrom();
              final String from = addresses != null && addresses.length > 0
                  ? addresses[0].toString()
                  : null;

              if (!Utils.isNothing(from) && !from.contains(fromToCheck)) continue;
            }

            if (!alreadyMatched.get() && !Utils.isNothing(subject) && !Utils.isNothing(subjectToCheck) && !FilenameUtils.wildcardMatch(subject,
                                                                                                                                      subjectToCheck, IOCase.INSENSITIVE))
              continue;
          }

          final FileResource fileResource = new FileResource();
          fileResource.setName(subject);
          if (received != null)
            fileResource.setLastModified(received.getTime());

          list.add(fileResource);

          // For example, with maxFiles 5 the loop stops after the fifth matching message; with
          // maxFiles 0 it runs to the end unless stopOnFirst is set.
          if ((maxFiles > 0 && list.size() == maxFiles) || stopOnFirst)
            break;
        }
      }
    } finally {
      // Closes without expunge because nothing was flagged during the listing.
      if (folder != null && folder.isOpen())
        folder.close(false);

      if (store != null && store.isConnected())
        store.close();
    }

    // Callers never get an empty list; when nothing matches, they get one placeholder entry with
    // this name and no timestamp.
    if (list.isEmpty()) {
      final FileResource fileResource = new FileResource();
      fileResource.setName("No matching emails");
      list.add(fileResource);
    }

    return list;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getName()
   */
  @Override
  public String getName() {
    return NAME;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getOutputStream(java.lang.String)
   */
  @Override
  public OutputStream getOutputStream(String fileName) throws Exception {
    // A new in-memory buffer on each call. dumpOutput later casts the stream back to
    // ByteArrayOutputStream to read the text to send.
    return new ByteArrayOutputStream();
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getPropsWizardResource()
   */
  @Override
  public String getPropsWizardResource() {
    return "com/solnolix/io/email.xml";
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getProxyIoProcessor(java.lang.String,
   * int)
   */
  @Override
  public IoProcessor getProxyIoProcessor(String proxyUrl, int proxyPort) {
    // Returns a new instance that needs its own connect; the proxy values are not applied.
    return new MailProcessor();
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#isFileSystem()
   */
  @Override
  public boolean isFileSystem() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#isTruncateUrl()
   */
  @Override
  public boolean isTruncateUrl() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#mkDir(java.lang.String)
   */
  @Override
  public boolean mkDir(String folder) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#move(com.solnolix.io.IoProcessor,
   * java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean move(IoProcessor processor, String fromFolder,
                      String toFolder, String filename, String toFilename) throws Exception {
    // Reads from this mailbox, writes through the other processor, then deletes at the source;
    // done() runs only when every step returned true.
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

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#put(com.solnolix.io.IoProcessor,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean put(IoProcessor processor, String fromFolder,
                     String toFolder, String filename) throws Exception {
    // Pulls data from the other processor and writes through this one's put. The source
    // processor's done() is called, because that side supplied the data.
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

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#put(java.lang.String, java.lang.String,
   * java.io.InputStream)
   */
  @Override
  public IoStatus put(String toFolder, String filename, InputStream in) throws Exception {
    // Writing goes through getOutputStream and dumpOutput instead.
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#put(java.lang.String, java.lang.String,
   * java.lang.String)
   */
  @Override
  public boolean put(String fromFolder, String toFolder, String filename)
      throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#rank()
   */
  @Override
  public int rank() {
    return 4;
  }

  /**
   * Skips null values because java.util.Properties, as a Hashtable, throws NullPointerException on
   * them.
   */
  private void setProperty(Properties dest, String name, String value) {
    if (value != null)
      dest.setProperty(name, value);
  }

  private void readInboundProps(Properties source, Properties dest, String host, String port, String user,
                                String password, String fileNames) {
    // copy existing properties
    dest.putAll(source);

    // An empty value gives "imap", a known label maps through PROTOCOLS, and anything else is
    // lower-cased, so "IMAPS" becomes "imaps".
    final String theProtocol = SystemConfig.instance().getPathUsingAppFolders(source.getProperty(INBOUND_PROTOCOL));

    if (Utils.isNothing(theProtocol)) {
      inboundProtocol = "imap";
    } else if (PROTOCOLS.containsKey(theProtocol)) {
      inboundProtocol = PROTOCOLS.get(theProtocol);
    } else {
      inboundProtocol = theProtocol.toLowerCase();
    }

    setProperty(dest, "mail.store.protocol", inboundProtocol);

    // For host, port, user, password and file, an explicit inbound-* property wins over the value
    // taken from the URL or the connect arguments.
    String theHost = source.getProperty(INBOUND_HOST);
    theHost = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theHost) ? host : theHost));
    setProperty(dest, "mail." + inboundProtocol + ".host", theHost);

    String thePort = source.getProperty(INBOUND_PORT);
    thePort = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(thePort) ? port : thePort));

    // The port key is written only when a port is known; otherwise JavaMail uses the protocol's
    // default port.
    if (!Utils.isNothing(thePort))
      dest.setProperty("mail." + inboundProtocol + ".port", thePort);

    String theUser = source.getProperty(INBOUND_USER);
    theUser = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theUser) ? user : theUser));

    inUser = theUser;

    if (!Utils.isNothing(theUser))
      dest.setProperty("mail." + inboundProtocol + ".user", theUser);

    String thePassword = source.getProperty(INBOUND_PASSWORD);
    thePassword = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(thePassword) ? password : thePassword));

    // The password is kept only in the field that the Authenticator and store.connect use; it is
    // not copied into properties under a mail.* key.
    inPassword = thePassword;

    String theFileNames = source.getProperty(INBOUND_FILE);
    theFileNames = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theFileNames) ? fileNames : theFileNames));
    // Falls back to the file part of the URL, so a URL path can act as the attachment pattern.
    inFileNames = theFileNames;
  }

  private void readOutboundProps(Properties source, Properties dest, String host, String port, String user,
                                 String password, String fileNames) {
    // copy existing properties
    dest.putAll(source);

    // Defaults to "smtp"; unlike the inbound side, the value is not mapped through PROTOCOLS.
    String theProtocol = source.getProperty(OUTBOUND_PROTOCOL);

    theProtocol = SystemConfig.instance().getPathUsingAppFolders(
        (Utils.isNothing(theProtocol) ? "smtp" : theProtocol));

    setProperty(dest, "mail.transport.protocol", theProtocol);

    String theHost = source.getProperty(OUTBOUND_HOST);

    theHost = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theHost) ? host : theHost));

    // The key is built from the protocol; with the default it becomes "mail.smtp.host".
    setProperty(dest, "mail." + theProtocol + ".host", theHost);

    String thePort = source.getProperty(OUTBOUND_PORT);
    thePort = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(thePort) ? port : thePort));

    if (!Utils.isNothing(thePort))
      dest.setProperty("mail." + theProtocol + ".port", thePort);

    String theUser = source.getProperty(OUTBOUND_USER);
    theUser = SystemConfig.instance().getPathUsingAppFolders((Utils.isNothing(theUser) ? user : theUser));

    outUser = theUser;

    if (!Utils.isNothing(theUser))
      dest.setProperty("mail." + theProtocol + ".user", theUser);

    String thePassword = source.getProperty(OUTBOUND_PASSWORD);
    thePassword = SystemConfig.instance().getPathUsingAppFolders(
        (Utils.isNothing(thePassword) ? password : thePassword));

    outPassword = thePassword;

    // Whenever a password is set, mail.<protocol>.auth becomes "true"; without a password, the key
    // is not written.
    if (!Utils.isNothing(thePassword))
      dest.setProperty("mail." + theProtocol + ".auth", (Utils.isNothing(theUser)) && Utils.isNothing(thePassword) ? "false"
          : "true");

    String theFileNames = source.getProperty(OUTBOUND_FILE);
    theFileNames = SystemConfig.instance().getPathUsingAppFolders(
        (Utils.isNothing(theFileNames) ? fileNames : theFileNames));
    // dumpOutput attaches this path only if the file exists when the mail is sent.
    outFileName = theFileNames;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#rename(java.lang.String,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean rename(String fromFolder, String toFolder, String filename, String toFilename) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#supportsCdata()
   */
  @Override
  public boolean supportsCdata() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#supportsFiles()
   */
  @Override
  public boolean supportsFiles() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getWildcardAlgorithm()
   */
  @Override
  public String getWildcardAlgorithm() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#isDirect()
   */
  @Override
  public boolean isDirect() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#get(java.lang.Object)
   */
  @Override
  public InputStream get(Object cData) {
    return null;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#forceFileExtension()
   */
  @Override
  public boolean forceFileExtension() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#getActualName(java.lang.String)
   */
  @Override
  public String getActualName(String name) {
    return name;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#isApi()
   */
  @Override
  public boolean isApi() {
    return false;
  }

  @Override
  public int maxObjectsInBatch() {
    return 1;
  }

  @Override
  public boolean batchDelete(String folder, String filename,
                             boolean forceDelete) throws Exception {
    throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#isStreamingProcessor()
   */
  @Override
  public boolean isStreamingProcessor() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#appendPrefix()
   */
  @Override
  public String appendPrefix() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.solnolix.io.IoProcessor#preserveUrl()
   */
  @Override
  public boolean preserveUrl() {
    return false;
  }

}
