/*
 * Enumerates the SMS kinds; CHANGE_MOBILE's key matches the change-mobile template entry the
 * integration tests configure.
 */
package com.talvero.common.support.sms;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 短信类型；value 为模板配置键
 */
@Getter
@AllArgsConstructor
public enum SmsTypeEnum {

    CHANGE_MOBILE("change-mobile");

    private final String value;
}
