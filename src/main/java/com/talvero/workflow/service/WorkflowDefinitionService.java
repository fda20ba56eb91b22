package com.talvero.workflow.service;

import com.talvero.workflow.model.form.DefinitionStateForm;
import com.talvero.workflow.model.vo.ModelXmlVO;
import com.talvero.workflow.model.vo.ProcessStageVO;
import com.talvero.workflow.model.vo.StartableProcessVO;

import java.util.List;

/**
 * 流程定义服务（已部署的 BPMN 流程）
 */
public interface WorkflowDefinitionService {

    /** 可发起的流程列表（每个 Key 的最新版本、且处于激活状态） */
    List<StartableProcessVO> listStartableProcesses();

    /** 流程阶段信息（节点名称、候选角色及其中用户） */
    List<ProcessStageVO> listProcessStages(String definitionId);

    /** 获取流程定义 BPMN XML */
    ModelXmlVO getDefinitionXml(String definitionId);

    /** 激活/挂起流程定义 */
    void updateDefinitionState(String definitionId, DefinitionStateForm formData);
}
