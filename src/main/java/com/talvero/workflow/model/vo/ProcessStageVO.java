/*
 * Describes one approval stage as an immutable value: every field is final and Lombok adds only
 * getters and a builder, so each instance is set once when built.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@Schema(description = "流程审批阶段对象")
public class ProcessStageVO {

    @Schema(description = "节点ID")
    private final String nodeId;

    @Schema(description = "节点名称（审批环节）")
    private final String nodeName;

    @Schema(description = "审批角色名称列表（角色候选组任务）")
    private final List<String> roleNames;

    @Schema(description = "角色成员账号列表")
    private final List<String> userNames;

    @Schema(description = "是否发起人本人办理（assignee=${initiator}）")
    private final Boolean initiator;

}
