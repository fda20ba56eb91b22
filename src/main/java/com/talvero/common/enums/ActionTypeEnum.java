/*
 * Operation types, each with a numeric code and a display label. MyBatis-Plus stores the code
 * because of @EnumValue. OTHER uses 9, leaving a gap after 4.
 */
package com.talvero.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;
import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 操作类型
 */
@Getter
@AllArgsConstructor
public enum ActionTypeEnum implements IBaseEnum<Integer> {

    LOGIN(1, "登录"),
    CREATE(2, "新增"),
    UPDATE(3, "修改"),
    DELETE(4, "删除"),
    OTHER(9, "其他");

    @EnumValue
    private final Integer value;
    private final String label;
}
