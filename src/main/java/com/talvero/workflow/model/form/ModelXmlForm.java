/*
 * Request body carrying BPMN XML saved from the modeler, with the revision the client read.
 */
package com.talvero.workflow.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * Model XML form for bpmn-js output.
 */
@Data
@Schema(description = "流程模型XML表单对象")
public class ModelXmlForm {

    @Schema(description = "BPMN 2.0 XML（bpmn-js 产出）")
    @NotBlank(message = "流程模型内容不能为空")
    @Size(max = 1048576)
    private String xml;

    @Schema(description = "读取 XML 时返回的编辑版本")
    private Long revision;

}
