/*
 * Names the dictionaries looked up by code; each constant's value is the stored dictionary code,
 * and its label is the display name.
 */
package com.talvero.frame.enums;

import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor @Getter
public enum DictCodeEnum implements IBaseEnum<String> {

    /** 性别 */
    GENDER("gender", "性别"),

    /** 通知类型 */
    NOTICE_TYPE("notice_type", "通知类型"),

    /** 通知级别 */
    NOTICE_LEVEL("notice_level", "通知级别");

    private final String value;
    private final String label;

}
