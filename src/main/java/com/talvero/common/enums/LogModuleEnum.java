/*
 * Log module categories. MyBatis-Plus persists the numeric value through @EnumValue, and the label
 * is for display. OTHER takes 9.
 */
package com.talvero.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;
import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 日志模块
 */
@Getter
@AllArgsConstructor
public enum LogModuleEnum implements IBaseEnum<Integer> {

    ACCOUNT(1, "账户"),
    FRAME(2, "系统"),
    FORM(3, "表单"),
    WORKFLOW(4, "流程"),
    OTHER(9, "其他");

    @EnumValue
    private final Integer value;
    private final String label;
}
