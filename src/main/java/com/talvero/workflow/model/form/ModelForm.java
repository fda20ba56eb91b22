/*
 * Input for creating or updating a process model. Key and name are checked as non-blank on every
 * submit, updates included, while revision and description carry no constraint.
 */
package com.talvero.workflow.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Model form. The key becomes the BPMN process id.
 */
@Data
@Schema(description = "流程模型表单对象")
public class ModelForm {

    @Schema(description = "模型标识（流程定义 key，仅新建时使用）")
    @NotBlank(message = "模型标识不能为空")
    private String key;

    @Schema(description = "模型名称")
    @NotBlank(message = "模型名称不能为空")
    private String name;

    @Schema(description = "模型描述")
    private String description;

    @Schema(description = "编辑版本（更新时必填）")
    private Long revision;

}
