/*
 * Describes a task the user has already handled, linking it by processInstanceId to its owning
 * instance and carrying the handling time and comment.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 已办任务对象
 *
 */
@Getter
@Setter
@Schema(description = "已办任务对象")
public class DoneTaskVO {

    /**
     * This is the task's own ID, not the instance ID.
     */
    @Schema(description = "任务ID")
    private String id;

    @Schema(description = "任务名称")
    private String name;

    @Schema(description = "流程实例ID")
    private String processInstanceId;

    @Schema(description = "流程定义名称")
    private String processName;

    @Schema(description = "任务办理时间")
    private Date endTime;

    @Schema(description = "处理意见")
    private String comment;

}
