/*
 * Holds one approval step of a process instance: the node, its handler, any comment and the task's
 * start and handling times.
 */
package com.talvero.workflow.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 审批记录对象
 *
 */
@Getter
@Setter
@Schema(description = "审批记录对象")
public class ApprovalHistoryVO {

    /**
     * The getter and setter still work in Java code; only Jackson serialization drops this field
     * from the JSON.
     */
    @JsonIgnore // 任务ID不随审批记录出参
    private String taskId;

    @Schema(description = "节点ID（与流程走向环节 nodeId 对应，供前端按环节归位记录）")
    private String activityId;

    @Schema(description = "节点名称")
    private String activityName;

    @Schema(description = "办理人（用户名）")
    private String assignee;

    @Schema(description = "审批意见（无则为空）")
    private String comment;

    @Schema(description = "任务开始时间")
    private Date startTime;

    @Schema(description = "任务办理时间")
    private Date endTime;

}
