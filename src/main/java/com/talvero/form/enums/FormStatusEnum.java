/*
 * Maps each form publish state to the integer code that the query's status filter uses: 0, 1 and
 * -1.
 */
package com.talvero.form.enums;

import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 表单发布状态
 */
@Getter
@AllArgsConstructor
public enum FormStatusEnum implements IBaseEnum<Integer> {

    DRAFT(0, "草稿"),
    PUBLISHED(1, "已发布"),
    DISABLED(-1, "已停用");

    private final Integer value;
    private final String label;
}
