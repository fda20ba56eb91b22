/*
 * Represents one row of a pending-task list as a mutable Lombok bean, giving the task ID and name,
 * the owning process instance and the keys needed to open its form.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "待办任务对象")
public class TodoTaskVO {

    @Schema(description = "任务ID")
    private String id;

    @Schema(description = "任务名称")
    private String name;

    @Schema(description = "流程实例ID")
    private String processInstanceId;

    @Schema(description = "流程定义名称")
    private String processName;

    @Schema(description = "业务主键（绑定的表单数据ID，未绑定表单为空）")
    private String businessKey;

    @Schema(description = "绑定表单标识（未绑定为空）")
    private String formKey;

    @Schema(description = "任务创建时间")
    private Date createAt;

}
