/*
 * Serves the signed-in user's Flowable tasks: paged to-do and done lists, a detail view with the
 * start form's data, approval history and stages, completing or rejecting a task, and an AI
 * summary of a task. Detail, reject-target, complete, reject and summary calls all begin with
 * getCurrentUserTask, which reuses the to-do list's candidate query, so they only reach tasks that
 * would show in the caller's to-do list. The list methods page the task query first, then
 * batch-load process names, instances and comments for just that page into id-keyed maps and build
 * view objects from them. Form data is reached lazily through an ObjectProvider, so only the calls
 * that actually touch form data fail when no form service bean exists.
 */
package com.talvero.workflow.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.support.ai.AiChatService;
import com.talvero.common.support.ai.PromptLoader;
import com.talvero.form.model.vo.FormDataVO;
import com.talvero.form.service.FormDataService;
import com.talvero.form.util.FormRuleValidator;
import com.talvero.workflow.mapper.WorkflowMapper;
import com.talvero.workflow.model.form.CompleteTaskForm;
import com.talvero.workflow.model.form.RejectTaskForm;
import com.talvero.workflow.model.query.WorkflowTaskQuery;
import com.talvero.workflow.model.vo.ApprovalHistoryVO;
import com.talvero.workflow.model.vo.DoneTaskVO;
import com.talvero.workflow.model.vo.RejectTargetVO;
import com.talvero.workflow.model.vo.TaskDetailVO;
import com.talvero.workflow.model.vo.TodoTaskVO;
import com.talvero.workflow.service.WorkflowDefinitionService;
import com.talvero.workflow.service.WorkflowTaskService;
import com.talvero.workflow.util.ApprovalHistoryHelper;
import com.talvero.workflow.util.BpmnModelHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskInfo;
import org.flowable.task.api.TaskQuery;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean is only created when the property features.workflow equals "true".
 */
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Slf4j
@Service
@RequiredArgsConstructor
public class WorkflowTaskServiceImpl implements WorkflowTaskService {

    /**
     * AI 流程摘要的系统提示词模板路径
     */
    private static final String SYSTEM_PROMPT_PATH = "workflow/summary.md";
    /**
     * Shared mapper used only to parse stored form data into a tree for the AI prompt.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final TaskService taskService;
    private final RuntimeService runtimeService;
    private final HistoryService historyService;
    private final RepositoryService repositoryService;
    /**
     * Resolved on each use through formDataService(), so a missing form service only fails the
     * calls that need form data.
     */
    private final ObjectProvider<FormDataService> forms;
    private final WorkflowDefinitionService workflowDefinitionService;
    private final BpmnModelHelper bpmnModelHelper;
    private final ApprovalHistoryHelper approvalHistoryHelper;
    private final AiChatService aiChatService;
    private final PromptLoader promptLoader;
    /**
     * Supplies the done-task comments and the reject targets through its own queries.
     */
    private final WorkflowMapper mapper;

    @Override
    public Page<TodoTaskVO> getTodoTaskPage(WorkflowTaskQuery queryParams) {
        // Same query that guards every single-task action, so the list and the access check agree.
        TaskQuery query = createCandidateTaskQuery();
        if (StrUtil.isNotBlank(queryParams.getKeywords())) {
            // The keyword is matched as a substring, e.g. "leave" becomes "%leave%".
            query.taskNameLike("%" + queryParams.getKeywords() + "%");
        }
        // Ordering by id after create time keeps ties in a fixed order, so consecutive pages
        // neither repeat nor skip tasks.
        query.orderByTaskCreateTime().desc()
                .orderByTaskId().desc();

        // Counted on the filtered query, so total is the number of all matches, not the size of
        // this page.
        long total = query.count();
        List<Task> tasks = query.listPage(queryParams.offset(), queryParams.getPageSize());

        // Lookups cover only this page's tasks; an empty page returns empty maps without querying.
        Map<String, String> processNames = getProcessNames(tasks.stream().map(TaskInfo::getProcessDefinitionId).toList());
        Map<String, ProcessInstance> instances = getProcessInstances(tasks.stream().map(TaskInfo::getProcessInstanceId).collect(Collectors.toSet()));
        // Caches the start-form key per process definition for this call, e.g. ten tasks from two
        // definitions cost two helper lookups.
        Map<String, String> formKeys = new HashMap<>();
        List<TodoTaskVO> records = tasks.stream().map(task -> {
            TodoTaskVO taskVO = new TodoTaskVO();
            taskVO.setId(task.getId());
            taskVO.setName(task.getName());
            taskVO.setProcessInstanceId(task.getProcessInstanceId());
            ProcessInstance instance = instances.get(task.getProcessInstanceId());
            // A non-blank instance name wins over the definition name; if the instance is not in
            // the map, the definition name is used and the business key stays null.
            taskVO.setProcessName(resolveProcessName(instance == null ? null : instance.getName(), processNames.get(task.getProcessDefinitionId())));
            taskVO.setBusinessKey(instance == null ? null : instance.getBusinessKey());
            taskVO.setFormKey(formKeys.computeIfAbsent(task.getProcessDefinitionId(), bpmnModelHelper::getStartFormKey));
            taskVO.setCreateAt(task.getCreateTime());
            return taskVO;
        }).toList();

        Page<TodoTaskVO> page = new Page<>(queryParams.getPageNum(), queryParams.getPageSize(), total);
        page.setRecords(records);
        return page;
    }

    @Override
    public Page<DoneTaskVO> getDoneTaskPage(WorkflowTaskQuery queryParams) {
        // Only finished tasks whose assignee is the current user are listed, which is why
        // completing and rejecting first claim unassigned tasks.
        HistoricTaskInstanceQuery query = historyService.createHistoricTaskInstanceQuery()
                .taskAssignee(SecurityUtils.getUsername())
                .finished();
        if (StrUtil.isNotBlank(queryParams.getKeywords())) {
            query.taskNameLike("%" + queryParams.getKeywords() + "%");
        }
        query.orderByHistoricTaskInstanceEndTime().desc()
                .orderByTaskId().desc();

        long total = query.count();
        List<HistoricTaskInstance> tasks = query.listPage(queryParams.offset(), queryParams.getPageSize());

        Map<String, String> processNames = getProcessNames(tasks.stream().map(TaskInfo::getProcessDefinitionId).toList());
        Map<String, HistoricProcessInstance> instances = getHistoricProcessInstances(tasks.stream().map(TaskInfo::getProcessInstanceId).collect(Collectors.toSet()));
        Map<String, String> comments = new HashMap<>();
        // Skips the comment query for an empty page.
        if (!tasks.isEmpty()) {
            mapper.getComments(tasks.stream().map(TaskInfo::getId).toList())
                    .forEach(comment -> comments.putIfAbsent(comment.taskId(), comment.text()));
        }
        List<DoneTaskVO> records = tasks.stream().map(task -> {
            DoneTaskVO taskVO = new DoneTaskVO();
            taskVO.setId(task.getId());
            taskVO.setName(task.getName());
            taskVO.setProcessInstanceId(task.getProcessInstanceId());
            HistoricProcessInstance instance = instances.get(task.getProcessInstanceId());
            taskVO.setProcessName(resolveProcessName(instance == null ? null : instance.getName(), processNames.get(task.getProcessDefinitionId())));
            taskVO.setEndTime(task.getEndTime());
            taskVO.setComment(comments.get(task.getId()));
            return taskVO;
        }).toList();

        Page<DoneTaskVO> page = new Page<>(queryParams.getPageNum(), queryParams.getPageSize(), total);
        page.setRecords(records);
        return page;
    }

    @Override
    public TaskDetailVO getTaskDetail(String taskId) {
        // Throws unless the task is active and belongs to the caller.
        Task task = getCurrentUserTask(taskId);
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(task.getProcessInstanceId())
                .singleResult();
        Assert.notNull(instance, "流程实例不存在");

        TaskDetailVO detailVO = new TaskDetailVO();
        detailVO.setTaskId(task.getId());
        detailVO.setTaskName(task.getName());
        detailVO.setTaskDefinitionKey(task.getTaskDefinitionKey());
        detailVO.setProcessInstanceId(task.getProcessInstanceId());
        detailVO.setProcessName(resolveProcessName(instance.getName(), instance.getProcessDefinitionName()));
        // The user task's own form key, kept apart from the start form key set below.
        detailVO.setTaskFormKey(bpmnModelHelper.getUserTaskFormKey(task.getProcessDefinitionId(), task.getTaskDefinitionKey()));

        String formKey = bpmnModelHelper.getStartFormKey(task.getProcessDefinitionId());
        detailVO.setFormKey(formKey);
        // The instance's business key is used as the key of the stored start-form data.
        fillFormData(detailVO, formKey, instance.getBusinessKey());

        // A fresh BaseQuery gives default paging, so history holds one page while historyTotal
        // carries the full count.
        Page<ApprovalHistoryVO> history = approvalHistoryHelper.getPage(task.getProcessInstanceId(), new BaseQuery());
        detailVO.setHistory(history.getRecords());
        detailVO.setHistoryTotal(history.getTotal());
        detailVO.setStages(workflowDefinitionService.listProcessStages(task.getProcessDefinitionId()));
        return detailVO;
    }

    @Override
    public List<RejectTargetVO> listRejectTargets(String taskId) {
        Task task = getCurrentUserTask(taskId);
        // The access check runs first; the mapper then finds targets for this instance and current
        // node.
        return mapper.getRejectTargets(task.getProcessInstanceId(), task.getTaskDefinitionKey());
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void completeTask(String taskId, CompleteTaskForm formData) {
        Task task = getCurrentUserTask(taskId);
        // Both maps are checked before any comment, claim or form update is written.
        BpmnModelHelper.checkVariables(formData.getVariables());
        BpmnModelHelper.checkVariables(formData.getFormData());
        addComment(task, formData.getComment());
        // Claiming makes the caller the assignee, so the task later shows in their done list.
        claimIfCandidate(task);
        // Copied so that merging form fields below never changes the caller's map.
        Map<String, Object> variables = formData.getVariables() == null ? new HashMap<>() : new HashMap<>(formData.getVariables());
        if (formData.getFormData() != null && !formData.getFormData().isEmpty()) {
            // Form data may only be changed at a user task whose assignee expression is
            // ${initiator}.
            Assert.isTrue(bpmnModelHelper.getUserTasks(task.getProcessDefinitionId()).stream()
                            .anyMatch(node -> node.nodeId().equals(task.getTaskDefinitionKey())
                                    && "${initiator}".equals(node.assignee())),
                    "仅发起人节点可修改申请数据");
            ProcessInstance instance = runtimeService.createProcessInstanceQuery()
                    .processInstanceId(task.getProcessInstanceId())
                    .singleResult();
            Assert.isTrue(instance != null && StrUtil.isNotBlank(instance.getBusinessKey()), "当前任务无关联的发起表单数据");
            // Stored form data is updated and its fields overwrite same-named variables, e.g.
            // variables {amount:1} plus formData {amount:2} completes with amount 2.
            formDataService().updateFormData(instance.getBusinessKey(), formData.getFormData());
            variables.putAll(formData.getFormData());
        }
        // With rollbackFor = Exception.class, checked exceptions also roll the transaction back.
        taskService.complete(taskId, variables);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void rejectTask(String taskId, RejectTaskForm formData) {
        Task task = getCurrentUserTask(taskId);
        Assert.isTrue(!task.getTaskDefinitionKey().equals(formData.getTargetActivityId()), "不能驳回到当前节点");
        // The target must be a user task this instance has already finished, so a reject can only
        // go back to a node that was handled before.
        long count = historyService.createHistoricActivityInstanceQuery()
                .processInstanceId(task.getProcessInstanceId())
                .activityType("userTask")
                .activityId(formData.getTargetActivityId())
                .finished()
                .count();
        Assert.isTrue(count > 0, "驳回目标必须是本实例已办理过的节点");

        addComment(task, formData.getComment());
        claimIfCandidate(task);
        // Only this task's execution is moved to the target activity.
        runtimeService.createChangeActivityStateBuilder()
                .moveExecutionToActivityId(task.getExecutionId(), formData.getTargetActivityId())
                .changeState();
    }

    private Task getCurrentUserTask(String taskId) {
        // The task id narrows the candidate query, so null means the task is missing, not active,
        // or not visible to the caller.
        Task task = createCandidateTaskQuery().taskId(taskId).singleResult();
        Assert.notNull(task, "任务不存在或非你的待办");
        return task;
    }

    private TaskQuery createCandidateTaskQuery() {
        String username = SecurityUtils.getUsername();
        List<String> roles = new ArrayList<>(SecurityUtils.getRoles());
        // With no roles the group condition is left out, since taskCandidateGroupIn cannot take an
        // empty list.
        if (roles.isEmpty()) {
            return taskService.createTaskQuery().active().taskCandidateOrAssigned(username);
        }
        // Matches tasks assigned to the user, offered to the user, or offered to any group whose
        // id equals one of the user's roles.
        return taskService.createTaskQuery().active().or()
                .taskCandidateOrAssigned(username)
                .taskCandidateGroupIn(roles)
                .endOr();
    }

    private void claimIfCandidate(Task task) {
        // Tasks that already have an assignee are left as they are.
        if (task.getAssignee() == null) {
            taskService.claim(task.getId(), SecurityUtils.getUsername());
        }
    }

    private void addComment(Task task, String comment) {
        if (StrUtil.isBlank(comment)) {
            return;
        }
        // Flowable takes the comment author from this thread-bound user id; clearing it in finally
        // stops the id leaking into later work on the same thread.
        Authentication.setAuthenticatedUserId(SecurityUtils.getUsername());
        try {
            taskService.addComment(task.getId(), task.getProcessInstanceId(), comment);
        } finally {
            Authentication.setAuthenticatedUserId(null);
        }
    }

    private void fillFormData(TaskDetailVO detailVO, String formKey, String businessKey) {
        // Without a start form or business key the form fields stay null and the form service is
        // never asked.
        if (StrUtil.isBlank(formKey) || StrUtil.isBlank(businessKey)) {
            return;
        }
        FormDataVO dataVO = formDataService().getFormDataDetail(formKey, businessKey);
        // Missing stored data is logged and skipped, so the detail view still loads.
        if (dataVO == null) {
            log.warn("发起表单数据不存在，跳过回显  taskId={} businessKey={}", detailVO.getTaskId(), businessKey);
            return;
        }
        detailVO.setFormJson(dataVO.getFormJson());
        detailVO.setOptionsJson(dataVO.getOptionsJson());
        detailVO.setDataJson(dataVO.getDataJson());
    }

    private Map<String, String> getProcessNames(List<String> processDefinitionIds) {
        if (processDefinitionIds.isEmpty()) {
            return Map.of();
        }
        // Ids are deduplicated; blank definition names map to "", so the fallback name is ""
        // rather than null when the definition exists.
        return repositoryService.createProcessDefinitionQuery()
                .processDefinitionIds(new HashSet<>(processDefinitionIds))
                .list()
                .stream()
                .collect(Collectors.toMap(ProcessDefinition::getId, definition -> StrUtil.blankToDefault(definition.getName(), "")));
    }

    private String resolveProcessName(String instanceName, String definitionName) {
        return StrUtil.isBlank(instanceName) ? definitionName : instanceName;
    }

    private Map<String, HistoricProcessInstance> getHistoricProcessInstances(Set<String> processInstanceIds) {
        if (processInstanceIds.isEmpty()) {
            return Map.of();
        }
        return historyService.createHistoricProcessInstanceQuery()
                .processInstanceIds(processInstanceIds)
                .list()
                .stream()
                .collect(Collectors.toMap(HistoricProcessInstance::getId, instance -> instance));
    }

    private Map<String, ProcessInstance> getProcessInstances(Set<String> processInstanceIds) {
        if (processInstanceIds.isEmpty()) {
            return Map.of();
        }
        // A process instance is an execution whose id is the instance id, so the map is keyed like
        // the lookups above.
        return runtimeService.createProcessInstanceQuery()
                .processInstanceIds(processInstanceIds)
                .list()
                .stream()
                .collect(Collectors.toMap(Execution::getId, instance -> instance));
    }

    @Override
    public String aiSummarizeTask(String taskId) {
        // Reuses getTaskDetail, so the same access check and form data apply, then swaps in
        // per-stage history.
        TaskDetailVO detail = getTaskDetail(taskId);
        detail.setHistory(approvalHistoryHelper.getStageHistory(detail.getProcessInstanceId()));
        // The system prompt comes from the template; the user prompt is built from the detail.
        return aiChatService.chat(promptLoader.get(SYSTEM_PROMPT_PATH), buildAiUserPrompt(detail));
    }

    private String buildAiUserPrompt(TaskDetailVO detail) {
        StringBuilder text = new StringBuilder();
        // Blank names fall back to fixed placeholder labels.
        text.append("流程名称：").append(StrUtil.blankToDefault(detail.getProcessName(), "未命名流程"))
                .append("\n");
        text.append("当前节点：").append(StrUtil.blankToDefault(detail.getTaskName(), "未命名节点"))
                .append("\n");
        text.append("表单数据：\n").append(buildAiFormDataText(detail));

        // The history section is left out entirely when there are no records.
        if (CollectionUtil.isNotEmpty(detail.getHistory())) {
            text.append("各环节最近审批记录：\n");
            for (ApprovalHistoryVO history : detail.getHistory()) {
                text.append("- ").append(StrUtil.blankToDefault(history.getActivityName(), "环节"))
                        .append("（").append(StrUtil.blankToDefault(history.getAssignee(), "待处理")).append("）")
                        .append("：").append(StrUtil.blankToDefault(history.getComment(), "无意见"))
                        .append("\n");
            }
        }
        return text.toString();
    }

    private String buildAiFormDataText(TaskDetailVO detail) {
        // Field keys are shown by their form titles; a key with no title is printed as is, e.g.
        // data {"days":3} with title "Days" gives the line "Days：3".
        Map<String, String> titles = FormRuleValidator.resolveTitles(detail.getFormJson());
        // Blank data yields a single placeholder line instead of parsing.
        if (StrUtil.isBlank(detail.getDataJson())) {
            return "（无表单数据）\n";
        }
        StringBuilder text = new StringBuilder();
        try {
            JsonNode data = OBJECT_MAPPER.readTree(detail.getDataJson());
            // Only top-level fields are written; asText on an object or array value gives an empty
            // string.
            for (Map.Entry<String, JsonNode> entry : data.properties()) {
                String title = titles.getOrDefault(entry.getKey(), entry.getKey());
                text.append(title).append("：").append(entry.getValue().asText()).append("\n");
            }
        } catch (Exception e) {
            throw new BusinessException("表单数据解析失败");
        }
        return text.toString();
    }

    private FormDataService formDataService() {
        // Returns null when no FormDataService bean exists, which is turned into a business error
        // below.
        FormDataService service = forms.getIfAvailable();
        if (service == null) {
            throw new BusinessException("当前流程关联动态表单，请先启用动态表单功能");
        }
        return service;
    }

}
