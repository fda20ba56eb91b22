/*
 * Holds the Aliyun SMS settings bound from the sms.aliyun prefix. Region and endpoint domain fall
 * back to the values here, while credentials and signature stay null unless configured.
 */
package com.talvero.common.support.sms;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信配置；templates 以 SmsTypeEnum 的 value 为键
 */
@Data
@Component
@ConfigurationProperties("sms.aliyun")
public class AliyunSmsProperties {

    private String accessKeyId;

    private String accessKeySecret;

    private String regionId = "cn-hangzhou";

    private String domain = "dysmsapi.aliyuncs.com";

    private String signName;

    private Map<String, String> templates = new HashMap<>();
}
