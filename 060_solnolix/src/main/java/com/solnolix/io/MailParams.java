package com.solnolix.io;

import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * Mail parameters used to send/store emails.
 */
public class MailParams implements Serializable {

    /**
     * Property (receiver email).
     */
    public static final String TO_PROP = "to";

    /**
     * Property (message subject).
     */
    public static final String SUBJECT_PROP = "subject";

    /**
     * Property (sender email).
     */
    public static final String FROM_PROP = "from";

    /**
     * Property (CC list of emails).
     */
    public static final String CC_PROP = "cc";

    /**
     * Property (BCC list of emails).
     */
    public static final String BCC_PROP = "bcc";

    /**
     * Property (URL).
     */
    public static final String URL_PROP = "url";

    /**
     * Property (mailer protocol).
     */
    public static final String MAIL_PROTOCOL_PROP = "protocol";

    /**
     * Property (mailer host).
     */
    public static final String MAIL_HOST_PROP = "host";

    /**
     * Property (mailer port).
     */
    public static final String MAIL_PORT_PROP = "port";

    /**
     * Property (mailer user).
     */
    public static final String MAIL_USER_PROP = "user";

    /**
     * Property (mailer password).
     */
    public static final String MAIL_PASSWORD_PROP = "password";

    /**
     * Property (mail agent).
     */
    public static final String MAILER_PROP = "mailer";

    /**
     * Property (attach file).
     */
    public static final String FILE_PROP = "file";

    /**
     * Property (store protocol).
     */
    public static final String STORE_PROTOCOL_PROP = "storeprotocol";

    /**
     * Property (store host).
     */
    public static final String STORE_HOST_PROP = "storehost";

    /**
     * Property (store user).
     */
    public static final String STORE_USER_PROP = "storeuser";

    /**
     * Property (store password).
     */
    public static final String STORE_PASSWORD_PROP = "storepassword";

    /**
     * Property (folder).
     */
    public static final String FOLDER_PROP = "folder";

    /**
     * Property (message).
     */
    public static final String MESSAGE_PROP = "message";

    /**
     * Property (properties).
     */
    public static final String PROPERTIES_PROP = "properties";

    /**
     * Default mailer.
     */
    public static final String DEF_MAILER = "msgsend";

    /**
     * Mailer always parses this list, while cc and bcc are set only when non-empty.
     */
    private String _to;
    private String _subject;
    /**
     * When empty, Mailer calls setFrom() with no address, so the sender comes from the session.
     */
    private String _from;
    private String _cc;
    private String _bcc;
    /**
     * When set, Mailer opens the store from this URL and ignores storeProtocol, storeHost,
     * storeUser and storePassword.
     */
    private String _url;
    /**
     * A "mail.transport.protocol" entry in the properties takes precedence over this value; one of
     * the two must be non-empty or sending fails.
     */
    private String _mailProtocol;
    private String _mailHost;
    private String _mailPort;
    /**
     * A non-empty user or password turns on authentication for the transport.
     */
    private String _mailUser;
    private String _mailPassword;
    /**
     * Sent as the X-Mailer header.
     */
    private String _mailer;
    /**
     * May contain a wildcard; Mailer then attaches every matching file in that folder.
     */
    private String _file;
    private String _storeProtocol;
    private String _storeHost;
    private String _storeUser;
    private String _storePassword;
    /**
     * When non-empty, the sent message is also appended to this folder, which is created if it
     * does not exist.
     */
    private String _folder;
    private String _message;
    /**
     * Mailer writes into this object and may remove "outbound-content-type" from it. When it is
     * null or empty, Mailer uses the JVM system properties instead.
     */
    private Properties _props;

    /**
     * When null or empty, Mailer falls back to the "outbound-content-type" property, then to plain
     * text.
     */
    private String contentType = null;
    private String header = null;
    private String footer = null;

    /**
     * Creates a new instance of MailParams class.
     */
    public MailParams() {
        // Everything starts null except the mailer, which defaults to DEF_MAILER.
        _to = null;
        _subject = null;
        _from = null;
        _cc = null;
        _bcc = null;
        _url = null;
        _mailProtocol = null;
        _mailHost = null;
        _mailPort = null;
        _mailUser = null;
        _mailPassword = null;
        _mailer = DEF_MAILER;
        _file = null;
        _storeProtocol = null;
        _storeHost = null;
        _storeUser = null;
        _storePassword = null;
        _folder = null;
        _message = null;
        _props = null;

        setContentType(null);
    }

    /**
     * Creates a new instance of MailParams class.
     *
     * @param to email of the receiver
     * @param subject email subject
     * @param from email of the sender
     * @param cc CC list of email
     * @param bcc BCC list of email
     * @param message email message
     * @param mailPtotocol mail protocol
     * @param mailHost mail host
     * @param mailPort mail port
     * @param mailUser mail user
     * @param mailPassword mail password
     * @param url URL
     * @param mailer mail agent
     * @param file file to attach
     * @param storeProtocol store protocol
     * @param storeHost store host
     * @param storeUser store user
     * @param storePassword store password
     * @param folder folder to store message
     * @param props properties including optional properties
     * @param contentType content type
     * @param header header
     * @param footer footer
     */

    public MailParams(String to, String subject, String from,
                      String cc, String bcc, String message, String mailPtotocol,
                      String mailHost, String mailPort, String mailUser,
                      String mailPassword, String url, String mailer,
                      String file, String storeProtocol, String storeHost,
                      String storeUser, String storePassword, String folder,
                      String props, String contentType, String header, String footer) {
        // Parameter order differs from field order: message comes before the protocol, and url
        // after the password. The mailer is taken as given, so null here does not fall back to
        // DEF_MAILER.
        _to = to;
        _subject = subject;
        _from = from;
        _cc = cc;
        _bcc = bcc;
        _mailProtocol = mailPtotocol;
        _mailHost = mailHost;
        _mailPort = mailPort;
        _mailUser = mailUser;
        _mailPassword = mailPassword;
        _url = url;
        _mailer = mailer;
        _file = file;
        _storeProtocol = storeProtocol;
        _storeHost = storeHost;
        _storeUser = storeUser;
        _storePassword = storePassword;
        _folder = folder;
        _message = message;
        // The string is parsed into Properties here, the same way setProperties(String) does it.
        _props = Utils.getProperties(props);

        this.contentType = contentType;
        this.header = header;
        this.footer = footer;
    }

    /**
     * Returns the BCC list of emails.
     *
     * @return the BCC list of emails
     */
    public String getBcc() {
        return _bcc;
    }

    /**
     * Returns the CC list of emails.
     *
     * @return the CC list of emails
     */
    public String getCc() {
        return _cc;
    }

    /**
     * Returns the file.
     *
     * @return the file
     */
    public String getFile() {
        return _file;
    }

    /**
     * Returns the folder.
     *
     * @return the folder
     */
    public String getFolder() {
        return _folder;
    }

    /**
     * Returns the email address of the sender.
     *
     * @return the email address of the sender
     */
    public String getFrom() {
        return _from;
    }

    /**
     * Returns the mail agent.
     *
     * @return the mail agent
     */
    public String getMailer() {
        return _mailer;
    }

    /**
     * Returns the mailer host.
     *
     * @return the mailer host
     */
    public String getMailHost() {
        return _mailHost;
    }

    /**
     * Returns the mailer password.
     *
     * @return the mailer password
     */
    public String getMailPassword() {
        return _mailPassword;
    }

    /**
     * Returns the mailer port.
     *
     * @return the mailer port
     */
    public String getMailPort() {
        return _mailPort;
    }

    /**
     * Returns the mailer protocol.
     *
     * @return the mailer protocol
     */
    public String getMailProtocol() {
        return _mailProtocol;
    }

    /**
     * Returns the mailer user.
     *
     * @return the mailer user
     */
    public String getMailUser() {
        return _mailUser;
    }

    /**
     * Returns the mail message.
     *
     * @return the mail message
     */
    public String getMessage() {
        return _message;
    }

    /**
     * Returns the mail properties.
     *
     * @return the mail properties
     */
    public Properties getProperties() {
        return _props;
    }

    /**
     * Returns the store host.
     *
     * @return the store host
     */
    public String getStoreHost() {
        return _storeHost;
    }

    /**
     * Returns the store password.
     *
     * @return the store password
     */
    public String getStorePassword() {
        return _storePassword;
    }

    /**
     * Returns the store protocol.
     *
     * @return the store protocol
     */
    public String getStoreProtocol() {
        return _storeProtocol;
    }

    /**
     * Returns the store user.
     *
     * @return the store user
     */
    public String getStoreUser() {
        return _storeUser;
    }

    /**
     * Returns the email subject.
     *
     * @return the email subject
     */
    public String getSubject() {
        return _subject;
    }

    /**
     * Returns the email address of the receiver.
     *
     * @return the email address of the receiver
     */
    public String getTo() {
        return _to;
    }

    /**
     * Returns the destination.
     *
     * @return the destination
     */
    public String getUrl() {
        return _url;
    }

    /**
     * Initialize mail parameters with properties.
     *
     * @param props mail parameters
     */
    public void init(Map<String, String> props) {
        // A null map leaves every field as it was.
        if (props == null)
            return;

        // Each field is overwritten: a missing key sets it to null rather than keeping the old
        // value. contentType, header and footer are not touched here.
        _to = props.get(TO_PROP);
        _subject = props.get(SUBJECT_PROP);
        _from = props.get(FROM_PROP);
        _cc = props.get(CC_PROP);
        _bcc = props.get(BCC_PROP);
        _url = props.get(URL_PROP);
        _mailProtocol = props.get(MAIL_PROTOCOL_PROP);
        _mailHost = props.get(MAIL_HOST_PROP);
        _mailPort = props.get(MAIL_PORT_PROP);
        _mailUser = props.get(MAIL_USER_PROP);
        _mailPassword = props.get(MAIL_PASSWORD_PROP);
        // DEF_MAILER applies only when the key is absent; a key mapped to null still yields null.
        _mailer = props.containsKey(MAILER_PROP) ? props.get(MAILER_PROP) : DEF_MAILER;
        _file = props.get(FILE_PROP);
        _storeProtocol = props.get(STORE_PROTOCOL_PROP);
        _storeHost = props.get(STORE_HOST_PROP);
        _storeUser = props.get(STORE_USER_PROP);
        _storePassword = props.get(STORE_PASSWORD_PROP);
        _folder = props.get(FOLDER_PROP);
        _message = props.get(MESSAGE_PROP);
        _props = Utils.getProperties(props.get(PROPERTIES_PROP));
    }

    /**
     * Sets the BCC list of emails.
     *
     * @param value the BCC list of emails
     */
    public void setBcc(String value) {
        _bcc = value;
    }

    /**
     * Sets the CC list of emails.
     *
     * @param value the CC list of emails
     */
    public void setCc(String value) {
        _cc = value;
    }

    /**
     * Sets the file.
     *
     * @param value the file
     */
    public void setFile(String value) {
        _file = value;
    }

    /**
     * Sets the folder.
     *
     * @param value the folder
     */
    public void setFolder(String value) {
        _folder = value;
    }

    /**
     * Sets the email address of the sender.
     *
     * @param value the email address of the sender
     */
    public void setFrom(String value) {
        _from = value;
    }

    /**
     * Sets the mail agent.
     *
     * @param value the mail agent
     */
    public void setMailer(String value) {
        _mailer = value;
    }

    /**
     * Sets the mailer host.
     *
     * @param value the mailer host
     */
    public void setMailHost(String value) {
        _mailHost = value;
    }

    /**
     * Sets the mailer password.
     *
     * @param value the mailer password
     */
    public void setMailPassword(String value) {
        _mailPassword = value;
    }

    /**
     * Sets the mailer port.
     *
     * @param value the mailer port
     */
    public void setMailPort(String value) {
        _mailPort = value;
    }

    /**
     * Sets the mailer user.
     *
     * @param value the mailer user
     */
    public void setMailUser(String value) {
        _mailUser = value;
    }

    /**
     * Sets the mail message.
     *
     * @param value the mail message
     */
    public void setMessage(String value) {
        _message = value;
    }

    /**
     * Sets the store password.
     *
     * @param value the store password
     */
    public void setPassword(String value) {
        // Sets the store password, not the mailer password; setMailPassword sets that one.
        _storePassword = value;
    }

    /**
     * Sets the mail properties.
     *
     * @param props the mail properties
     */
    public void setProperties(Properties props) {
        // Stored by reference; Mailer.sendMail adds and removes entries in it, so the caller's
        // object changes.
        _props = props;
    }

    /**
     * Sets the mail properties.
     *
     * @param props the mail properties
     */
    public void setProperties(String props) {
        _props = Utils.getProperties(props);
    }

    /**
     * Sets the store protocol.
     *
     * @param value the store protocol
     */
    public void setProtocol(String value) {
        // Sets the store protocol, not the mailer protocol.
        _storeProtocol = value;
    }

    /**
     * Sets the store host.
     *
     * @param value the store host
     */
    public void setStoreHost(String value) {
        _storeHost = value;
    }

    /**
     * Sets the email subject.
     *
     * @param value the email subject
     */
    public void setSubject(String value) {
        _subject = value;
    }

    /**
     * Sets the email address of the receiver.
     *
     * @param value the email address of the receiver
     */
    public void setTo(String value) {
        _to = value;
    }

    /**
     * Sets the destination.
     *
     * @param value the destination
     */
    public void setUrl(String value) {
        _url = value;
    }

    /**
     * Sets the store user.
     *
     * @param value the store user
     */
    public void setUser(String value) {
        // Sets the store user, not the mailer user.
        _storeUser = value;
    }

    /**
     * Gets the content type.
     *
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the content type.
     *
     * @param contentType the new content type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Gets the footer.
     *
     * @return the footer
     */
    public String getFooter() {
        return footer;
    }

    /**
     * Sets the footer.
     *
     * @param footer the new footer
     */
    public void setFooter(String footer) {
        this.footer = footer;
    }

    /**
     * Gets the header.
     *
     * @return the header
     */
    public String getHeader() {
        return header;
    }

    /**
     * Sets the header.
     *
     * @param header the new header
     */
    public void setHeader(String header) {
        this.header = header;
    }

}
