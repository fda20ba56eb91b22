/*
 * Carries the filters for paging form definitions on top of BaseQuery's fields; each is nullable.
 * callSuper = false makes equals compare only keywords, status and category, so queries differing
 * only in inherited fields compare equal.
 */
package com.talvero.form.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 表单定义分页查询对象
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Schema(description = "表单定义分页查询对象")
public class FormDefinitionQuery extends BaseQuery {

    @Schema(description = "关键字(表单标识/表单名称)")
    private String keywords;

    @Schema(description = "状态(0草稿 1已发布 -1已停用)")
    private Integer status;

    @Schema(description = "表单类型(normal通用表单 workflow审批表单)")
    private String category;
}
