/*
 * Fixed set of form kinds, each pairing the stored string value with its display label, exposed
 * through Lombok getters.
 */
package com.talvero.form.enums;

import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 表单类型
 */
@Getter
@AllArgsConstructor
public enum FormCategoryEnum implements IBaseEnum<String> {

    NORMAL("normal", "通用表单"),
    WORKFLOW("workflow", "审批表单");

    private final String value;
    private final String label;
}
