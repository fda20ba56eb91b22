/*
 * One row of the form-definition page list, carrying summary fields and leaving out the rule JSON.
 * Status, public access and category are coded values whose meanings are given in the schema
 * descriptions below.
 */
package com.talvero.form.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * 表单定义分页列表对象
 */
@Schema(description = "表单定义分页对象")
@Getter
@Setter
public class FormDefinitionPageVO {

    @Schema(description="表单ID")
    private String id;

    @Schema(description="表单唯一标识")
    private String formKey;

    @Schema(description="表单名称")
    private String formName;

    @Schema(description="表单描述")
    private String description;

    @Schema(description="状态(0草稿 1已发布 -1已停用)")
    private Integer status;

    /**
     * Paired with formKey, this identifies which definition a render or submission used.
     * FormDataVO.formVersion records the same number per entry.
     */
    @Schema(description="版本号")
    private Integer version;

    @Schema(description="是否允许匿名公开访问(0否 1是)")
    private Integer isPublic;

    @Schema(description="表单类型(normal通用表单 workflow审批表单)")
    private String category;

    @Schema(description="创建时间")
    private LocalDateTime createAt;

}
