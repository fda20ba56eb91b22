/*
 * Gathers everything a detail view of one process instance shows: the start form snapshot as JSON
 * strings, status and timing, approval records, and the ordered stage preview with the current
 * position in it.
 */
package com.talvero.workflow.model.vo;

import com.talvero.workflow.enums.InstanceStatusEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程实例详情对象
 *
 */
@Getter
@Setter
@Schema(description = "流程实例详情对象")
public class InstanceDetailVO {

    @Schema(description = "流程实例ID")
    private String id;

    @Schema(description = "流程定义名称")
    private String processName;

    @Schema(description = "发起人（用户名）")
    private String startUser;

    @Schema(description = "绑定表单标识（未绑定表单为空）")
    private String formKey;

    @Schema(description = "发起表单规则（按提交时快照严格回显）")
    private String formJson;

    @Schema(description = "发起表单全局配置（快照）")
    private String optionsJson;

    @Schema(description = "发起表单数据（field -> value 映射的 JSON 字符串）")
    private String dataJson;

    @Schema(description = "实例状态")
    private InstanceStatusEnum status;

    @Schema(description = "终止原因（status=terminated 时有值）")
    private String deleteReason;

    @Schema(description = "发起时间")
    private Date startTime;

    @Schema(description = "结束时间（运行中为空）")
    private Date endTime;

    @Schema(description = "审批记录（按时间正序）")
    private List<ApprovalHistoryVO> history;

    /**
     * As a primitive long it serializes as 0, not null, when never set.
     */
    private long historyTotal;

    private List<ApprovalHistoryVO> stageHistory;

    @Schema(description = "流程走向预览（按 BPMN 编排顺序，展示各环节审批角色与办理人）")
    private List<ProcessStageVO> stages;

    /**
     * A boxed Integer, so it stays null if unset; for example, with four stages a normally
     * completed instance gets 4, while one terminated after finishing stage 1 gets 2.
     */
    @Schema(description = "当前进行中的环节下标（正常结束为环节总数即全部完成；终止/撤销为最后办完环节的下一位置）")
    private Integer activeStageIndex;

}
