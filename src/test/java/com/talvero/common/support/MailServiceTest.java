/*
 * Sends a plain mail, an HTML mail and a mail with an attachment through MailService, then reads
 * them back from the MAIL test server in send order, checking subject, body, content type and
 * attachment name.
 */
package com.talvero.common.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.talvero.IntegrationTest;
import com.talvero.common.support.mail.service.MailService;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J11: plain, HTML and attachment mail reach the SMTP server. */
class MailServiceTest extends IntegrationTest {

    @Autowired
    MailService mailService;

    @Test
    void sendsTheThreeKindsOfMail() throws Exception {
        // Writes a temporary text file whose path is handed to sendWithAttachment as a string.
        Path attachment = Files.writeString(Files.createTempFile("report", ".txt"), "月报内容");
        // Empties every mailbox first, so only these three messages are received and indexes 0 to
        // 2 follow the send order.
        MAIL.purgeEmailFromAllMailboxes();
        mailService.send("a@talvero.local", "纯文本", "你好");
        mailService.sendHtmlMail("b@talvero.local", "网页", "<b>你好</b>");
        mailService.sendWithAttachment("c@talvero.local", "附件", "<p>见附件</p>", attachment.toString());

        MimeMessage[] received = MAIL.getReceivedMessages();
        assertThat(received).extracting(MimeMessage::getSubject).containsExactly("纯文本", "网页", "附件");
        // trim allows for line endings that the transport adds around the text body.
        assertThat(((String) received[0].getContent()).trim()).isEqualTo("你好");
        assertThat(received[1].getContentType()).startsWith("text/html");
        // The attachment mail is multipart; body part 1 must carry the temporary file's name.
        MimeMultipart parts = (MimeMultipart) received[2].getContent();
        assertThat(parts.getBodyPart(1).getFileName()).isEqualTo(attachment.getFileName().toString());
    }
}
