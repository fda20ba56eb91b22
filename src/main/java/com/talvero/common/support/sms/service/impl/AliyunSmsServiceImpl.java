/*
 * Sends SMS messages through the Aliyun SDK's generic CommonRequest API when sms.type is aliyun or
 * unset. The SDK client is built lazily on first send from the configured region and access keys.
 * The instance lock makes concurrent first sends build only one client, and the client is shut
 * down on bean destruction. send looks up the template code for the SMS type and builds a SendSms
 * request with the phone, sign name and JSON template parameters. It reports success only when the
 * HTTP status and the body's Code field both say so.
 */
package com.talvero.common.support.sms.service.impl;

import cn.hutool.core.lang.Opt;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.sms.AliyunSmsProperties;
import com.talvero.common.support.sms.SmsTypeEnum;
import com.talvero.common.support.sms.service.SmsService;

import jakarta.annotation.PreDestroy;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信发送能力实现
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(value = "sms.type", havingValue = "aliyun", matchIfMissing = true)
public class AliyunSmsServiceImpl implements SmsService {

    private final AliyunSmsProperties aliyunSmsProperties;

    /**
     * Null until client() first succeeds; close reads it under the same lock.
     */
    private IAcsClient client;

    private synchronized IAcsClient client() {
        if (client == null) {
            // Missing keys surface as a BusinessException only when a message is sent. The field
            // stays null, so a later call checks again.
            if (StrUtil.isBlank(aliyunSmsProperties.getAccessKeyId())
                    || StrUtil.isBlank(aliyunSmsProperties.getAccessKeySecret())) {
                throw new BusinessException("短信服务未配置");
            }
            var profile = DefaultProfile.getProfile(aliyunSmsProperties.getRegionId(), aliyunSmsProperties.getAccessKeyId(),
                    aliyunSmsProperties.getAccessKeySecret());
            client = new DefaultAcsClient(profile);
        }
        return client;
    }

    @PreDestroy
    public synchronized void close() {
        // When no message was ever sent the client was never built, so there is nothing to shut
        // down.
        if (client != null) {
            client.shutdown();
        }
    }

    @Override
    public boolean send(String phone, SmsTypeEnum smsType, Map<String, String> templateParams) {
        // A null templates map, or one without an entry for this type's value, yields a null code
        // and the exception below.
        var templateCode = Opt.ofNullable(aliyunSmsProperties.getTemplates())
                .map(e -> e.get(smsType.getValue()))
                .orElse(null);
        if (StrUtil.isBlank(templateCode) || StrUtil.isBlank(aliyunSmsProperties.getSignName())) {
            throw new BusinessException("短信模板或签名未配置");
        }
        var request = new CommonRequest();
        request.setSysMethod(MethodType.POST);
        request.setSysDomain(aliyunSmsProperties.getDomain());
        request.setSysVersion("2017-05-25");
        request.setSysAction("SendSms");
        // Timeouts are in milliseconds: 5 s to connect, 10 s to read.
        request.setSysConnectTimeout(5000);
        request.setSysReadTimeout(10000);
        request.putQueryParameter("RegionId", aliyunSmsProperties.getRegionId());
        request.putQueryParameter("PhoneNumbers", phone);
        request.putQueryParameter("SignName", aliyunSmsProperties.getSignName());
        request.putQueryParameter("TemplateCode", templateCode);
        request.putQueryParameter("TemplateParam", JSONUtil.toJsonStr(templateParams));
        try {
            var response = client().getCommonResponse(request);
            // An HTTP success whose body Code is anything other than OK returns false instead of
            // throwing.
            return response.getHttpResponse().isSuccess()
                    && "OK".equals(JSONUtil.parseObj(response.getData()).getStr("Code"));
        } catch (ClientException e) {
            log.error("发送短信失败: {}", e.getMessage());
            return false;
        }
    }

}
