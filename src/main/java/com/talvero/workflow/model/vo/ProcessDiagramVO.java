/*
 * Pairs diagram XML with two lists of node IDs, filled through Lombok setters, so a client can
 * highlight nodes by their ID.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "流程图数据对象")
public class ProcessDiagramVO {

    @Schema(description = "BPMN 2.0 XML（bpmn-js 导入渲染）")
    private String bpmnXml;

    @Schema(description = "已办节点ID列表（高亮为走过路径）")
    private List<String> executedActivityIds;

    @Schema(description = "进行中节点ID列表（高亮为当前待办）")
    private List<String> activeActivityIds;

}
