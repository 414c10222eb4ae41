/*
 * Sends one email built from MailParams through JavaMail, and may save a copy of the sent message
 * in a mail store folder. sendMail copies host, port and auth settings into the session
 * properties. It then builds either a single-part body or a multipart body with attachments, sets
 * the mailer header and the date, and calls Transport.send. A store is opened only afterwards, and
 * only when a folder is set. Non-empty subject, message and file arguments override the matching
 * MailParams values.
 */
package com.solnolix.io;

import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Helper class used to send/store emails.
 *
 */
public class Mailer {

    /**
     * Joins the parts with newlines, skipping empty ones: header "Hi", message "Body" gives
     * "Hi\nBody\n" followed by Utils.makeString of the footer.
     */
    private static String getMessage(String message, String header, String footer) {
        return (Utils.isNothing(header) ? "" :
                header + "\n") + (Utils.isNothing(message) ? "" :
                message + "\n") +
                Utils.makeString(footer);
    }

    /**
     * Send email.
     *
     * @param params mail parameters
     * @param subject email subject
     * @param message email message
     * @param file file to attach
     * @throws Exception exception
     */
    public static void sendMail(MailParams params,
                                String subject, String message, String file) throws Exception {
        Properties props = params.getProperties();

        // System.getProperties returns the JVM-wide object, so in this case the put, remove and
        // setProp calls below change system properties for the whole process.
        if (props == null || props.size() == 0)
            props = System.getProperties();

        String contentType = params.getContentType();

        if (Utils.isNothing(contentType)) {
            // fall back to the content type from the mail properties
            contentType = props.getProperty("outbound-content-type");
            // The key is removed whether or not it was found, so it is not passed on to the mail
            // session.
            props.remove("outbound-content-type");
        }

        String header = params.getHeader();
        String footer = params.getFooter();

        Authenticator auth = null;

        // A protocol already in the properties wins over the one in params; the call fails before
        // any session is made when neither gives one.
        String protocol = props.containsKey("mail.transport.protocol") ?
                props.getProperty("mail.transport.protocol") : params.getMailProtocol();

        if (Utils.isNothing(protocol))
            throw new Exception("Mail protocol cannot be null");

        // always set protocol
        props.put("mail.transport.protocol", protocol);

        // Authentication is on when either the user or the password is non-empty.
        boolean requiredAuth = !Utils.isNothing(params.getMailUser()) ||
                !Utils.isNothing(params.getMailPassword());

        // With protocol smtp these write mail.smtp.host, mail.smtp.auth and mail.smtp.port;
        // setProp skips empty values, so existing keys keep their values.
        setProp(props, MailParams.MAIL_HOST_PROP, protocol, params.getMailHost());
        setProp(props, "auth", protocol, requiredAuth ? "true" : "false");
        setProp(props, MailParams.MAIL_PORT_PROP, protocol, params.getMailPort());

        if (requiredAuth) {
            // The anonymous class reads params each time the session asks for credentials.
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(
                            params.getMailUser(), params.getMailPassword());
                }
            };
        }

        Session session = Session.getInstance(props, auth);

        Message msg = new MimeMessage(session);

        // Without a sender, JavaMail's no-argument setFrom takes the address from the session
        // properties.
        if (!Utils.isNothing(params.getFrom()))
            msg.setFrom(new InternetAddress(params.getFrom()));
        else
            msg.setFrom();

        // The receiver list is required; parsing is not strict, and it may hold several
        // comma-separated addresses.
        msg.setRecipients(Message.RecipientType.TO,
                InternetAddress.parse(params.getTo(), false));
        if (!Utils.isNothing(params.getCc()))
            msg.setRecipients(Message.RecipientType.CC,
                    InternetAddress.parse(params.getCc(), false));
        if (!Utils.isNothing(params.getBcc()))
            msg.setRecipients(Message.RecipientType.BCC,
                    InternetAddress.parse(params.getBcc(), false));

        msg.setSubject(Utils.isNothing(subject) ? params.getSubject() : subject);

        String fileName = Utils.isNothing(file) ? params.getFile() : file;

        // With a file, the text goes in the first body part and attachments follow it. Without
        // one, the text is the whole message content.
        if (!Utils.isNothing(fileName)) {
            // create and fill the first message part
            MimeBodyPart mbp1 = new MimeBodyPart();
            String messageText = getMessage(Utils.isNothing(message) ? params.getMessage() : message, header, footer);

            if (Utils.isNothing(contentType))
                mbp1.setText(messageText);
            else
                mbp1.setContent(messageText, contentType);

            // create the Multipart and add its parts to it
            MimeMultipart mp = new MimeMultipart();

            mp.addBodyPart(mbp1);

            if (!FileUtils.hasWildCard(fileName)) {
                // create the second message part
                attachFile(mp, fileName);
            } else {
                String folderName = FilenameUtils.getFullPath(fileName);
                String name = FilenameUtils.getName(fileName);

                File[] files = FileUtils.getFilesInFolder(folderName, name);

                if (files != null) {
                    for (File fileToAttach : files)
                        // create the second message part
                        attachFile(mp, fileToAttach.getAbsolutePath());
                }
            }

            // add the Multipart to the message
            msg.setContent(mp);
        } else {
            String messageText = getMessage(Utils.isNothing(message) ? params.getMessage() : message, header, footer);

            if (Utils.isNothing(contentType))
                msg.setText(messageText);
            else
                msg.setContent(messageText, contentType);
        }


        // Set after the content is in place and before sending, so the sent message and any stored
        // copy both carry these values.
        msg.setHeader("X-Mailer", params.getMailer());
        msg.setSentDate(new Date());

        Transport.send(msg);

        if (!Utils.isNothing(params.getFolder())) {
            Store store = null;

            // A store URL takes precedence over the separate store protocol, host, user and
            // password settings.
            if (!Utils.isNothing(params.getUrl())) {
                URLName urln = new URLName(params.getUrl());

                store = session.getStore(urln);
                store.connect();
            } else {
                if (!Utils.isNothing(params.getStoreProtocol()))
                    store = session.getStore(params.getStoreProtocol());
                else
                    store = session.getStore();

                // Credentials are passed only when at least one of host, user or password is
                // non-empty; otherwise the store connects from session defaults.
                if (Utils.isNothing(params.getStoreHost()) &&
                        Utils.isNothing(params.getStoreUser()) &&
                        Utils.isNothing(params.getStorePassword()))
                    store.connect();
                else
                    store.connect(params.getStoreHost(),
                            params.getStoreUser(), params.getStorePassword());
            }

            // Starts after connect, so the store is closed even when getting the folder, creating
            // it or appending fails.
            try {
                Folder folder = store.getFolder(params.getFolder());

                if (folder == null)
                    throw new Exception("Cannot store message in the folder " + params.getFolder());

                // if folder not exists, create it
                if (!folder.exists())
                    folder.create(Folder.HOLDS_MESSAGES);

                Message[] msgs = new Message[1];

                msgs[0] = msg;

                folder.appendMessages(msgs);
            } finally {
                store.close();
            }
        }
    }

    /**
     * Each call adds one attachment part after the parts already in the multipart.
     */
    private static void attachFile(MimeMultipart mp, String fileName) throws Exception {
        MimeBodyPart mbp2 = new MimeBodyPart();

        mbp2.attachFile(fileName);
        mp.addBodyPart(mbp2);
    }

    /**
     * Send email.
     *
     * @param params mail parameters
     * @throws Exception exception
     */
    public static void sendMail(MailParams params) throws Exception {
        // Nulls make every value come from params.
        sendMail(params, null, null, null);
    }

    /**
     * Builds keys as mail, protocol, property joined by dots, and leaves the properties untouched
     * for an empty value.
     */
    private static void setProp(Properties props, String prop, String protocol, String value) {
        if (Utils.isNothing(value))
            return;

        props.setProperty(
                "mail." + protocol + "." + prop, value);
    }

}
