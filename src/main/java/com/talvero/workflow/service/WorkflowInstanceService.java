package com.talvero.workflow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.common.base.BaseQuery;
import com.talvero.workflow.model.form.StartProcessForm;
import com.talvero.workflow.model.query.WorkflowInstanceQuery;
import com.talvero.workflow.model.vo.ApprovalHistoryVO;
import com.talvero.workflow.model.vo.InstanceDetailVO;
import com.talvero.workflow.model.vo.InstancePageVO;
import com.talvero.workflow.model.vo.ProcessDiagramVO;

/**
 * 流程实例服务
 */
public interface WorkflowInstanceService {

    /** 发起流程 */
    String startProcess(StartProcessForm formData);

    /** 流程实例（分页） */
    Page<InstancePageVO> getInstancePage(WorkflowInstanceQuery queryParams);

    /** 流程图 */
    ProcessDiagramVO getProcessDiagram(String instanceId);

    /** 流程实例详情 */
    InstanceDetailVO getInstanceDetail(String instanceId);

    /** 审批历史（分页） */
    Page<ApprovalHistoryVO> getHistory(String instanceId, BaseQuery queryParams);

    /** 撤销（取消）流程 */
    void cancelProcessInstance(String instanceId);

    /** 终止流程 */
    void terminateProcessInstance(String instanceId, String reason);
}
