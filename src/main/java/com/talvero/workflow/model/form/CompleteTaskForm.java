/*
 * Request body for completing a task, carrying the approver's comment, process variables and
 * resubmitted start-form data.
 */
package com.talvero.workflow.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Data;

/**
 * Complete-task form.
 */
@Data
@Schema(description = "审批任务表单对象")
public class CompleteTaskForm {

    @Schema(description = "审批意见（写入引擎评论，随任务历史归档）")
    @Size(max = 500, message = "审批意见长度不能超过500个字符")
    private String comment;

    @Schema(description = "流程变量（驱动后续网关条件）")
    private Map<String, Object> variables;

    @Schema(description = "发起表单数据（发起人节点重新提交时填写）")
    private Map<String, Object> formData;

}
