/*
 * Starts Flowable process instances for the current user and serves their list, diagram, detail
 * and approval history, and lets users cancel or terminate them. Every per-instance operation
 * first goes through getHistoricInstance, which loads the instance from history and checks who may
 * see it. Status is not stored here: it is worked out from the end time and the delete reason, so
 * cancel and terminate always pass a non-blank reason. When the start event has a form key, the
 * submitted data is saved through the dynamic form service, and its id becomes the business key
 * that the detail view later uses to load the form back.
 */
package com.talvero.workflow.service.impl;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.service.AccessService;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.form.model.vo.FormDataVO;
import com.talvero.form.service.FormDataService;
import com.talvero.workflow.enums.InstanceStatusEnum;
import com.talvero.workflow.mapper.WorkflowMapper;
import com.talvero.workflow.model.form.StartProcessForm;
import com.talvero.workflow.model.query.WorkflowInstanceQuery;
import com.talvero.workflow.model.vo.ApprovalHistoryVO;
import com.talvero.workflow.model.vo.InstanceDetailVO;
import com.talvero.workflow.model.vo.InstancePageVO;
import com.talvero.workflow.model.vo.ProcessDiagramVO;
import com.talvero.workflow.model.vo.ProcessStageVO;
import com.talvero.workflow.service.WorkflowDefinitionService;
import com.talvero.workflow.service.WorkflowInstanceService;
import com.talvero.workflow.util.ApprovalHistoryHelper;
import com.talvero.workflow.util.BpmnModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.history.HistoricProcessInstanceQuery;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.TaskQuery;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程实例服务实现类
 *
 * 流程发起及实例查询、详情聚合、取消/终止控制
 */
@Slf4j
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Service
@RequiredArgsConstructor
public class WorkflowInstanceServiceImpl implements WorkflowInstanceService {

    /**
     * 历史查询 Mapper（执行节点 id 集合）
     */
    private final WorkflowMapper historyMapper;

    private final AccountWriteLock writes;

    private final RuntimeService runtimeService;

    private final HistoryService historyService;

    private final RepositoryService repositoryService;

    /**
     * Looked up through the provider only when a start form key is present, so this service still
     * starts when no form service bean exists.
     */
    private final ObjectProvider<FormDataService> forms;

    private final WorkflowDefinitionService workflowDefinitionService;

    private final BpmnModelHelper bpmnModelHelper;

    private final ApprovalHistoryHelper approvalHistoryHelper;

    private final TaskService taskService;

    private final AccessService accessService;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public String startProcess(StartProcessForm formData) {
        writes.acquire();
        BpmnModelHelper.checkVariables(formData.getVariables());
        BpmnModelHelper.checkVariables(formData.getFormData());

        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery()
            .processDefinitionId(formData.getProcessDefinitionId()).singleResult();
        // singleResult returns null when no definition has this id, and a suspended definition
        // cannot be started, so both cases are rejected before any form data is written.
        Assert.notNull(definition, "流程定义不存在");
        Assert.isTrue(!definition.isSuspended(), "流程定义已挂起，无法发起");

        Map<String, Object> variables = new HashMap<>();
        String formKey = bpmnModelHelper.getStartFormKey(definition.getId());
        String businessKey = null;
        // Form data is saved only when the start event has a form key. The returned id becomes the
        // business key, and the raw fields are copied into the process variables. A null form map
        // is saved as an empty map rather than skipped.
        if (StrUtil.isNotBlank(formKey)) {
            Map<String, Object> data = formData.getFormData() == null ? Map.of() : formData.getFormData();
            String dataId = formDataService().saveWorkflowFormData(formKey, data);
            Assert.notNull(dataId, "表单数据保存失败");
            businessKey = dataId;
            variables.putAll(data);
        }

        // These are added after the form fields, so an explicit variable with the same name
        // overrides the form value. initiator is written after both and overrides either.
        if (formData.getVariables() != null) {
            variables.putAll(formData.getVariables());
        }
        variables.put("initiator", SecurityUtils.getUsername());

        // The first flag turns on Flowable skip expressions for this instance. _SKIP_INITIATOR is
        // true only during the synchronous start below.
        variables.put("_FLOWABLE_SKIP_EXPRESSION_ENABLED", true);
        variables.put("_SKIP_INITIATOR", true);

        // Flowable records the thread's authenticated user as the start user, which the starter
        // checks in cancelProcessInstance and getHistoricInstance later compare against.
        Authentication.setAuthenticatedUserId(SecurityUtils.getUsername());
        try {
            String instanceName = StrUtil.blankToDefault(formData.getName(), definition.getName());
            ProcessInstance instance = runtimeService.createProcessInstanceBuilder()
                .processDefinitionId(definition.getId()).businessKey(businessKey).name(instanceName)
                .variables(variables).start();
            // An instance that already ran to its end has no runtime execution left to update.
            // Otherwise the flag is switched off so that it reads false from here on.
            if (!instance.isEnded()) {
                runtimeService.setVariable(instance.getId(), "_SKIP_INITIATOR", false);
            }
            return instance.getId();
        } finally {
            // Cleared in finally because the authenticated user is bound to the thread and would
            // otherwise carry over to the next request served by it.
            Authentication.setAuthenticatedUserId(null);
        }
    }

    @Override
    public Page<InstancePageVO> getInstancePage(WorkflowInstanceQuery queryParams) {
        // Lists only instances the current user started, running or ended, newest first. The id
        // sort breaks ties between equal start times so that pages do not overlap.
        HistoricProcessInstanceQuery query = historyService.createHistoricProcessInstanceQuery()
            .startedBy(SecurityUtils.getUsername());
        if (StrUtil.isNotBlank(queryParams.getKeywords())) {
            query.processDefinitionNameLike("%" + queryParams.getKeywords() + "%");
        }
        query.orderByProcessInstanceStartTime().desc().orderByProcessInstanceId().desc();
        // count runs with the same filters before listPage and gives the total for the page
        // object.
        long total = query.count();
        List<HistoricProcessInstance> instances = query.listPage(queryParams.offset(), queryParams.getPageSize());

        // Caches start form keys by definition id for this page only, so ten instances of one
        // definition cost one model lookup.
        Map<String, String> formKeys = new HashMap<>();
        List<InstancePageVO> records = instances.stream().map(instance -> {
            InstancePageVO pageVO = new InstancePageVO();
            pageVO.setId(instance.getId());
            pageVO.setProcessDefinitionKey(instance.getProcessDefinitionKey());
            pageVO.setProcessName(
                StrUtil.isBlank(instance.getName()) ? instance.getProcessDefinitionName() : instance.getName());
            pageVO.setBusinessKey(instance.getBusinessKey());
            pageVO.setFormKey(formKeys.computeIfAbsent(instance.getProcessDefinitionId(), bpmnModelHelper::getStartFormKey));
            pageVO.setStatus(resolveStatus(instance));
            pageVO.setDeleteReason(instance.getDeleteReason());
            pageVO.setStartTime(instance.getStartTime());
            pageVO.setEndTime(instance.getEndTime());
            return pageVO;
        }).toList();

        Page<InstancePageVO> page = new Page<>(queryParams.getPageNum(), queryParams.getPageSize(),
            total);
        page.setRecords(records);
        return page;
    }

    @Override
    public ProcessDiagramVO getProcessDiagram(String instanceId) {
        HistoricProcessInstance instance = getHistoricInstance(instanceId);
        ProcessDiagramVO diagramVO = new ProcessDiagramVO();
        diagramVO.setBpmnXml(bpmnModelHelper.getBpmnXml(instance.getProcessDefinitionId()));
        diagramVO.setExecutedActivityIds(historyMapper.getExecutedIds(instanceId));
        // Active activities come from the runtime only while the instance runs. An ended instance
        // has no execution there, so an empty list is used instead.
        diagramVO.setActiveActivityIds(
            instance.getEndTime() == null ? runtimeService.getActiveActivityIds(instanceId) : List.of());
        return diagramVO;
    }

    @Override
    public InstanceDetailVO getInstanceDetail(String instanceId) {
        HistoricProcessInstance instance = getHistoricInstance(instanceId);
        InstanceDetailVO detailVO = new InstanceDetailVO();
        detailVO.setId(instance.getId());
        detailVO.setProcessName(
            StrUtil.isBlank(instance.getName()) ? instance.getProcessDefinitionName() : instance.getName());
        detailVO.setStartUser(instance.getStartUserId());
        detailVO.setStatus(resolveStatus(instance));
        detailVO.setDeleteReason(instance.getDeleteReason());
        detailVO.setStartTime(instance.getStartTime());
        detailVO.setEndTime(instance.getEndTime());

        String formKey = bpmnModelHelper.getStartFormKey(instance.getProcessDefinitionId());
        detailVO.setFormKey(formKey);
        fillFormData(detailVO, formKey, instance.getBusinessKey());

        // A default BaseQuery loads the first page of approval history. The total lets the client
        // page further through getHistory.
        Page<ApprovalHistoryVO> history = approvalHistoryHelper.getPage(instanceId, new BaseQuery());
        detailVO.setHistory(history.getRecords());
        detailVO.setHistoryTotal(history.getTotal());
        detailVO.setStageHistory(approvalHistoryHelper.getStageHistory(instanceId));

        List<ProcessStageVO> stages = workflowDefinitionService.listProcessStages(instance.getProcessDefinitionId());
        detailVO.setStages(stages);
        detailVO.setActiveStageIndex(resolveActiveStageIndex(instance, stages));
        return detailVO;
    }

    /**
     * 推算活动阶段索引（供前端高亮用）
     * - 结束：等于长度（全部通过）
     * - 在办：当前 activityId 在阶段列表中的位置
     * - 已终止：最后完成节点所在阶段 + 1（无匹配返回 0）
     *
     * @return 阶段索引
     */
    private int resolveActiveStageIndex(HistoricProcessInstance instance, List<ProcessStageVO> stages) {
        if (stages.isEmpty()) {
            return 0;
        }
        // An end time with no delete reason means the instance completed normally. For example,
        // stages [A, B, C] give 3.
        if (instance.getEndTime() != null && StrUtil.isBlank(instance.getDeleteReason())) {
            return stages.size();
        }
        if (instance.getEndTime() == null) {
            // While the instance runs, the first stage whose node is active wins: with B active
            // the result is 1. If no stage node is active, the result is 0.
            Set<String> activeActivityIds = new HashSet<>(runtimeService.getActiveActivityIds(instance.getId()));
            return stages.stream().filter(stage -> activeActivityIds.contains(stage.getNodeId())).findFirst()
                .map(stages::indexOf).orElse(0);
        }
        // A terminated instance points to the stage after the last finished activity: a last
        // finish in B gives 2. No finished activity, or a node outside the stages, gives 0.
        return Optional.ofNullable(approvalHistoryHelper.getLastFinished(instance.getId()))
            .flatMap(last -> stages.stream().filter(stage -> stage.getNodeId().equals(last.getActivityId()))
                .findFirst()).map(stages::indexOf).map(index -> index + 1).orElse(0);
    }

    @Override
    public Page<ApprovalHistoryVO> getHistory(String instanceId, BaseQuery query) {
        // Called only for its access check; the returned instance is not used.
        getHistoricInstance(instanceId);
        return approvalHistoryHelper.getPage(instanceId, query);
    }

    @Override
    public void cancelProcessInstance(String instanceId) {
        HistoricProcessInstance instance = getHistoricInstance(instanceId);
        // Only a running instance started by the current user can be withdrawn. The fixed
        // non-blank delete reason makes it resolve as TERMINATED.
        Assert.isTrue(instance.getEndTime() == null, "流程已结束，无法撤销");
        Assert.isTrue(SecurityUtils.getUsername().equals(instance.getStartUserId()), "仅发起人可撤销流程");
        runtimeService.deleteProcessInstance(instanceId, "发起人撤销");
    }

    @Override
    public void terminateProcessInstance(String instanceId, String reason) {
        HistoricProcessInstance instance = getHistoricInstance(instanceId);
        Assert.isTrue(instance.getEndTime() == null, "流程已结束，无法终止");
        // Seeing the instance is not enough: terminating takes the terminate permission.
        if (!accessService.hasPerm("workflow:instance:terminate")) {
            throw new AccessDeniedException("无权终止该流程实例");
        }
        // A blank reason falls back to a default, because an empty delete reason would make the
        // instance read as FINISHED.
        runtimeService.deleteProcessInstance(instanceId, StrUtil.blankToDefault(reason, "管理员终止"));
    }


    private void fillFormData(InstanceDetailVO detailVO, String formKey, String businessKey) {
        // Without a form key or a business key nothing was saved at start, so the form fields of
        // the detail stay empty.
        if (StrUtil.isBlank(formKey) || StrUtil.isBlank(businessKey)) {
            return;
        }
        FormDataVO dataVO = formDataService().getFormDataDetail(formKey, businessKey);
        if (dataVO == null) {
            // 表单数据不存在时不回显
            log.warn("发起表单数据不存在，跳过回显  instanceId={} businessKey={}", detailVO.getId(), businessKey);
            return;
        }
        detailVO.setFormJson(dataVO.getFormJson());
        detailVO.setOptionsJson(dataVO.getOptionsJson());
        detailVO.setDataJson(dataVO.getDataJson());
    }

    private InstanceStatusEnum resolveStatus(HistoricProcessInstance instance) {
        // An instance with no end time counts as running whatever its delete reason. After the
        // end, any non-blank delete reason, such as one set by cancel or terminate, marks it
        // TERMINATED.
        if (instance.getEndTime() == null) {
            return InstanceStatusEnum.RUNNING;
        }
        return StrUtil.isNotBlank(instance.getDeleteReason()) ? InstanceStatusEnum.TERMINATED
            : InstanceStatusEnum.FINISHED;
    }

    /**
     * 查询流程实例 + 访问校验
     *
     * @param instanceId 流程实例 ID
     */
    private HistoricProcessInstance getHistoricInstance(String instanceId) {
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery()
            .processInstanceId(instanceId).singleResult();
        Assert.notNull(instance, "流程实例不存在");
        String username = SecurityUtils.getUsername();
        // With no authenticated username, neither the starter check nor the task checks can match,
        // so access is refused at once.
        if (username == null) {
            throw new AccessDeniedException("无权访问该流程实例");
        }
        // The starter and root users see the instance without any task query.
        if (username.equals(instance.getStartUserId()) || SecurityUtils.isRoot()) {
            return instance;
        }
        TaskQuery tasks = taskService.createTaskQuery().processInstanceId(instanceId).active();
        List<String> roles = new ArrayList<>(SecurityUtils.getRoles());
        // Flowable rejects an empty candidate group list, so a user without roles is matched by
        // username only.
        if (roles.isEmpty()) {
            tasks.taskCandidateOrAssigned(username);
        } else {
            tasks.or().taskCandidateOrAssigned(username).taskCandidateGroupIn(roles).endOr();
        }
        // Otherwise the instance is visible to a candidate or assignee of one of its active tasks,
        // to anyone who finished a task in it as assignee, or to holders of the terminate
        // permission.
        boolean visible = tasks.count() > 0
            || historyService.createHistoricTaskInstanceQuery().processInstanceId(instanceId).taskAssignee(username)
                .finished().count() > 0
            || accessService.hasPerm("workflow:instance:terminate");
        if (!visible) {
            throw new AccessDeniedException("无权访问该流程实例");
        }
        return instance;
    }

    /**
     * 获取动态表单服务（未启用动态表单功能时报业务异常）
     */
    private FormDataService formDataService() {
        // getIfAvailable returns null when no FormDataService bean exists. The business error then
        // names the feature that must be enabled instead of failing on a null reference.
        FormDataService service = forms.getIfAvailable();
        if (service == null) {
            throw new BusinessException("当前流程关联动态表单，请先启用动态表单功能");
        }
        return service;
    }

}
