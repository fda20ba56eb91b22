package com.talvero.common.support.mail.service;

/**
 * 邮件发送能力
 *
 */
public interface MailService {

    /**
     * 发送邮件
     *
     * @param to      收件人
     * @param subject 邮件标题
     * @param content 邮件内容
     */
    void send(String to, String subject, String content);

    /**
     * 发送普通HTML邮件
     *
     * @param to       收件人
     * @param subject  邮件标题
     * @param htmlText HTML内容
     */
    void sendHtmlMail(String to, String subject, String htmlText);

    /**
     * 发送带附件的邮件
     *
     * @param to       收件人
     * @param subject  邮件标题
     * @param htmlText HTML内容
     * @param filePath 附件物理路径
     */
    void sendWithAttachment(String to, String subject, String htmlText, String filePath);

}
