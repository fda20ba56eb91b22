/*
 * Sends mail through Spring's JavaMailSender from the configured sender address. Plain text goes
 * as a SimpleMailMessage. HTML mail, with or without an attachment, goes through sendMime, which
 * builds a MIME message and switches to multipart only when a file is attached.
 */
package com.talvero.common.support.mail.service.impl;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.mail.service.MailService;

import java.io.File;

import jakarta.mail.MessagingException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * 基于 Spring JavaMailSender 的邮件发送，发件人为 spring.mail.username。
 */
@Service
@RequiredArgsConstructor
public class MailServiceImpl implements MailService {

    private final JavaMailSender mailSender;

    @Value("${spring.mail.username}")
    private String from;

    @Override
    public void send(String to, String subject, String content) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setTo(to);
        message.setSubject(subject);
        message.setText(content);
        mailSender.send(message);
    }

    @Override
    public void sendHtmlMail(String to, String subject, String htmlText) {
        sendMime(to, subject, htmlText, null);
    }

    @Override
    public void sendWithAttachment(String to, String subject, String htmlText, String filePath) {
        sendMime(to, subject, htmlText, new File(filePath));
    }

    private void sendMime(String to, String subject, String htmlText, File attachment) {
        var message = mailSender.createMimeMessage();
        try {
            // Multipart mode is needed only for an attachment, and UTF-8 keeps Chinese subjects
            // and bodies intact.
            MimeMessageHelper helper = new MimeMessageHelper(message, attachment != null, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            helper.setSubject(subject);
            // The true flag marks the body as HTML rather than plain text.
            helper.setText(htmlText, true);
            if (attachment != null) {
                // The file's own name becomes the attachment name, so /tmp/report.pdf is attached
                // as report.pdf.
                helper.addAttachment(attachment.getName(), attachment);
            }
        } catch (MessagingException e) {
            // Errors while building the message are wrapped as BusinessException. send sits
            // outside the try, so a MailException it throws propagates unwrapped.
            throw new BusinessException("邮件发送失败", e);
        }
        mailSender.send(message);
    }
}
