package com.talvero.common.support.sms.service;

import com.talvero.common.support.sms.SmsTypeEnum;

import java.util.Map;

/**
 * 短信发送能力
 *
 */
public interface SmsService {

    /**
     * 发送短信
     *
     * @param phone          手机号
     * @param smsType        短信类型
     * @param templateParams 模板参数
     * @return 是否发送成功
     */
    boolean send(String phone, SmsTypeEnum smsType, Map<String, String> templateParams);

}
