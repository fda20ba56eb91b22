/*
 * Form control kinds for a generated field, each with a display label. GenTableColumn.normalize
 * falls back to INPUT.
 */
package com.talvero.codegen.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 表单控件类型，按名称存储
 */
@Getter
@AllArgsConstructor
public enum FormTypeEnum {

    INPUT("输入框"),
    TEXT_AREA("文本域"),
    INPUT_NUMBER("数字输入框"),
    SELECT("下拉框"),
    RADIO("单选框"),
    CHECK_BOX("复选框"),
    DATE("日期"),
    DATE_TIME("日期时间");

    private final String label;
}
