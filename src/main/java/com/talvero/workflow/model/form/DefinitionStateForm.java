/*
 * Request body choosing to suspend or activate a process definition.
 */
package com.talvero.workflow.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Definition state form.
 */
@Data
@Schema(description = "流程定义状态表单对象")
public class DefinitionStateForm {

    @Schema(description = "是否挂起（true 挂起；false 激活）")
    @NotNull(message = "挂起状态不能为空")
    private Boolean suspend;

}
