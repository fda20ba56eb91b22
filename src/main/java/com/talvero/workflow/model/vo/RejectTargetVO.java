/*
 * Names one node a task may be sent back to; the two-argument constructor is the only one, so both
 * fields are supplied at creation.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "驳回目标节点对象")
public class RejectTargetVO {

    @Schema(description = "节点ID")
    private String activityId;

    @Schema(description = "节点名称")
    private String activityName;

    public RejectTargetVO(String activityId, String activityName) {
        this.activityId = activityId;
        this.activityName = activityName;
    }

}
