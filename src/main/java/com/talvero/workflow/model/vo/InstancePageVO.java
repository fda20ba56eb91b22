/*
 * Lists one process instance as a row of a paged result. Compared with InstanceDetailVO it adds
 * processDefinitionKey and businessKey, and it carries no form snapshot, history or stage data.
 */
package com.talvero.workflow.model.vo;

import com.talvero.workflow.enums.InstanceStatusEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程实例对象
 *
 */
@Getter
@Setter
@Schema(description = "流程实例对象")
public class InstancePageVO {

    @Schema(description = "流程实例ID")
    private String id;

    @Schema(description = "流程定义标识")
    private String processDefinitionKey;

    @Schema(description = "流程定义名称")
    private String processName;

    @Schema(description = "业务主键（绑定的表单数据ID，未绑定表单为空）")
    private String businessKey;

    @Schema(description = "绑定表单标识（未绑定为空）")
    private String formKey;

    @Schema(description = "实例状态")
    private InstanceStatusEnum status;

    @Schema(description = "终止原因（status=terminated 时有值）")
    private String deleteReason;

    @Schema(description = "发起时间")
    private Date startTime;

    /**
     * A null value marks a still-running instance, in the same way as the matching field of the
     * detail view.
     */
    @Schema(description = "结束时间（运行中为空）")
    private Date endTime;

}
