/*
 * Runs the email transport against an in-process GreenMail server that is created before each test
 * on free ports and stopped after it, with one mailbox user that both tests share. The first test
 * hands a mail connection to IoScenarios.roundTrip and then counts the mails that arrived. The
 * second test builds a multipart mail with JavaMail, sends it straight to the SMTP port, and loads
 * its CSV attachment into an H2 table. Both tests get their connection from remote, which fixes
 * the SMTP port in the URL and takes the inbound settings from a params string.
 */
package com.solnolix.io;

import com.solnolix.etl.EtlTestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.EtlResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Mail through the "email" transport (GreenMail in the test): a data set is sent as the text of a
 * mail over SMTP and read back over IMAP; an attachment is read over POP3.
 */
class MailProcessorTest {
    GreenMail mail;

    @BeforeEach
    void start() {
        // dynamicPort gives each protocol of the SMTP, POP3 and IMAP setup a free port, so the
        // tests read the real ports back from getSmtp, getImap and getPop3 instead of fixing them.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        mail.start();
        // the processor resolves the user through the app folders, so it must name none of their files
        mail.setUser("etl@localhost", "mailbox", "secret");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * The URL carries only the SMTP port, and reading happens on another protocol and port, so
     * each test appends its own inbound-port to params. The user id and password match the user
     * that start registers.
     */
    Alias remote(final String params) {
        final Alias alias = IoScenarios.alias("remote", "email", "smtp://localhost:" + mail.getSmtp().getPort(),
                IoScenarios.CSV);
        alias.setUserId("mailbox");
        alias.setPassword("secret");
        alias.setParams(params);
        return alias;
    }

    @Test
    void tableIsMailedOverSmtpAndReadBackOverImap() throws Exception {
        IoScenarios.roundTrip("mailio", remote("outbound-to=etl@localhost;outbound-from=etl@localhost;"
                + "outbound-subject=people;inbound-port=" + mail.getImap().getPort()));
        // Exactly one mail arrives, so the whole data set went out in a single message.
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    void csvAttachmentIsReadOverPop3() throws Exception {
        final Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", "" + mail.getSmtp().getPort());
        // The mail is sent straight to the test SMTP port, not through the processor, so the POP3
        // read below sees a message the processor did not write.
        final MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress("shop@localhost"));
        message.setRecipients(Message.RecipientType.TO, "etl@localhost");
        message.setSubject("orders of today");
        final MimeMultipart parts = new MimeMultipart();
        final MimeBodyPart text = new MimeBodyPart();
        text.setText("see the file");
        // The attachment holds a header line and two data rows; inbound-file=*.csv selects it by
        // file name, and the plain text part yields no rows.
        final MimeBodyPart file = new MimeBodyPart();
        file.setFileName("orders.csv");
        file.setContent("id,amount\n1,5\n2,7\n", "text/csv");
        parts.addBodyPart(text);
        parts.addBodyPart(file);
        message.setContent(parts);
        Transport.send(message);

        // No query is passed for the mail source, and the target is table orders in the H2
        // database mailpop.
        final EtlResponse response = EtlTestSupport.run(IoScenarios.copy("remote", "db", "orders", null),
                remote("inbound-protocol=POP3;inbound-file=*.csv;inbound-port=" + mail.getPop3().getPort()),
                EtlTestSupport.h2("db", "mailpop"));
        assertEquals(0, response.getRetCode(), String.valueOf(response.getException()));
        assertEquals(List.of("1|5", "2|7"), EtlTestSupport.sql("mailpop", "select * from orders order by 1"));
    }
}
