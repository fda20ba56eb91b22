package com.talvero.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talvero.IntegrationTest;
import com.talvero.account.mapper.RoleMapper;
import com.talvero.account.mapper.UserMapper;
import com.talvero.account.mapper.UserRoleMapper;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.entity.UserRole;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.exception.BusinessException;
import com.talvero.form.model.form.FormDefinitionForm;
import com.talvero.form.service.FormDefinitionService;
import com.talvero.workflow.enums.InstanceStatusEnum;
import com.talvero.workflow.handler.ProcessCompletedContext;
import com.talvero.workflow.handler.ProcessCompletedHandler;
import com.talvero.workflow.mapper.FormReferenceMapper;
import com.talvero.workflow.model.entity.FormReference;
import com.talvero.workflow.model.form.CompleteTaskForm;
import com.talvero.workflow.model.form.DefinitionStateForm;
import com.talvero.workflow.model.form.ModelForm;
import com.talvero.workflow.model.form.ModelXmlForm;
import com.talvero.workflow.model.form.RejectTaskForm;
import com.talvero.workflow.model.form.StartProcessForm;
import com.talvero.workflow.model.query.WorkflowInstanceQuery;
import com.talvero.workflow.model.query.WorkflowModelQuery;
import com.talvero.workflow.model.query.WorkflowTaskQuery;
import com.talvero.workflow.model.vo.ApprovalHistoryVO;
import com.talvero.workflow.model.vo.InstanceDetailVO;
import com.talvero.workflow.model.vo.ModelVO;
import com.talvero.workflow.model.vo.ProcessStageVO;
import com.talvero.workflow.model.vo.RejectTargetVO;
import com.talvero.workflow.model.vo.StartableProcessVO;
import com.talvero.workflow.model.vo.TodoTaskVO;
import com.talvero.workflow.service.WorkflowDefinitionService;
import com.talvero.workflow.service.WorkflowInstanceService;
import com.talvero.workflow.service.WorkflowModelService;
import com.talvero.workflow.service.WorkflowTaskService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.access.AccessDeniedException;

/**
 * J38–J42: a leave process designed from the template (start form, the starter's node, a department
 * approval by role and a manager approval by name), run by a starter, a department member and a manager.
 */
@Import(WorkflowJobsTest.Handlers.class)
class WorkflowJobsTest extends IntegrationTest {

    /**
     * The first eight characters of a random UUID, used as a suffix to tell this run's data apart.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Only j42 deploys under this key, so only its instance is expected to reach the handler.
     */
    static final String COMPLETED_KEY = "leave_done_" + RUN;
    /**
     * Static so that the handler bean, built by Spring apart from any test instance, and the tests
     * share one list; j42 expects exactly one entry, so no other test may finish a process under
     * COMPLETED_KEY.
     */
    static final List<ProcessCompletedContext> COMPLETED = new CopyOnWriteArrayList<>();
    /**
     * Static because JUnit makes a new instance for each test; people fills these once. The three
     * people fields hold usernames, not ids.
     */
    static String formKey, roleCode, roleName, starter, member, manager;

    @TestConfiguration
    static class Handlers {
        @Bean
        ProcessCompletedHandler leaveDoneHandler() {
            return new ProcessCompletedHandler() {
                public String getProcessDefinitionKey() {
                    return COMPLETED_KEY;
                }

                public void handle(ProcessCompletedContext context) {
                    COMPLETED.add(context);
                }
            };
        }
    }

    @Autowired WorkflowModelService models;
    @Autowired WorkflowDefinitionService definitions;
    @Autowired WorkflowInstanceService instances;
    @Autowired WorkflowTaskService tasks;
    @Autowired FormDefinitionService forms;
    @Autowired FormReferenceMapper references;
    @Autowired RoleMapper roles;
    @Autowired UserMapper users;
    @Autowired UserRoleMapper userRoles;

    @BeforeEach
    void people() {
        if (roleCode != null) {
            return;
        }
        Role role = new Role();
        role.setCode("WF_DEPT_" + RUN);
        role.setName("部门主管" + RUN);
        role.setDataScope(4);
        roles.insert(role);
        // The role code becomes the department node's candidate group and is used to sign the
        // member in with that role.
        roleCode = role.getCode();
        roleName = role.getName();
        starter = user("wf_starter_" + RUN, null);
        // Only the member is linked to the role, which makes the member the only candidate for the
        // department approval.
        member = user("wf_member_" + RUN, role.getId());
        manager = user("wf_manager_" + RUN, null);

        loginAs("admin", "ROOT");
        FormDefinitionForm form = new FormDefinitionForm();
        form.setFormKey("leave_" + RUN);
        form.setFormName("请假单" + RUN);
        form.setCategory("workflow");
        // Two fields, reason and an integer days; start() fills both, with days 3 to match the
        // integer check.
        form.setFormJson("[{\"type\":\"input\",\"field\":\"reason\",\"title\":\"事由\"},"
                + "{\"type\":\"inputNumber\",\"field\":\"days\",\"title\":\"天数\",\"validate\":[{\"type\":\"integer\"}]}]");
        forms.saveFormDefinition(form);
        // The form is published right after saving, before any model refers to its key; its id is
        // looked up by the form key.
        forms.publishFormDefinition(forms.getByFormKey(form.getFormKey()).getId());
        formKey = form.getFormKey();
    }


    @Test
    void j38ModelsAreCreatedDesignedDeployedAndRemoved() {
        loginAs("admin", "ROOT");
        String key = "leave_model_" + RUN;
        // A new model has no definition until it is deployed.
        ModelVO model = createModel(key, "请假模型" + RUN);
        assertThat(model.getDefinitionId()).isNull();
        // The template's approval node has no one to handle it.
        assertThatThrownBy(() -> models.deployModel(model.getId()))
                .isInstanceOf(BusinessException.class).hasMessageContaining("审批");

        ModelForm rename = new ModelForm();
        rename.setName("请假流程" + RUN);
        // Revision 0 matches the new model. The trace ends at 2: the rename raises it to 1, design
        // saves the XML at 1 and raises it to 2, and deploying leaves it there.
        rename.setRevision(0L);
        models.updateModel(model.getId(), rename);
        design(model.getId());
        // After design the form key is referenced by this model, reported under the model's
        // current name.
        assertThat(models.getFormReferences(List.of(formKey)).get(formKey)).contains(rename.getName());

        models.deployModel(model.getId());
        ModelVO published = page(rename.getName());
        // The first deployment is expected to be version 1 and not suspended.
        assertThat(published.getPublishedVersion()).isEqualTo(1);
        assertThat(published.getSuspended()).isFalse();
        assertThat(published.getRevision()).isEqualTo(2L);

        // Removing the model hides it from the page and drops its Draft form reference.
        models.removeModels(List.of(model.getId()));
        assertThat(models.getModelPage(query(rename.getName())).getRecords()).isEmpty();
        assertThat(references.selectCount(new LambdaQueryWrapper<FormReference>()
                .eq(FormReference::getOwnerType, "Draft").eq(FormReference::getOwnerId, model.getId()))).isZero();
        // The deployed definition is suspended and keeps its reference.
        assertThat(models.getFormReferences(List.of(formKey)).get(formKey)).contains(rename.getName());
        // The suspended definition no longer shows among the processes that can be started.
        assertThat(definitions.listStartableProcesses()).extracting(StartableProcessVO::getId)
                .doesNotContain(published.getDefinitionId());
    }

    @Test
    void j39DefinitionsAreListedStagedAndSuspended() {
        // deploy signs in as admin itself, so this test needs no login of its own.
        String definitionId = deploy("leave_def_" + RUN);
        assertThat(definitions.listStartableProcesses()).filteredOn(p -> p.getId().equals(definitionId))
                .singleElement().extracting(StartableProcessVO::getFormKey).isEqualTo(formKey);

        List<ProcessStageVO> stages = definitions.listProcessStages(definitionId);
        // initiator and activity1 come from the template, with activity1 renamed by design;
        // activity2 is the manager node design adds.
        assertThat(stages).extracting(ProcessStageVO::getNodeId).containsExactly("initiator", "activity1", "activity2");
        assertThat(stages.get(0).getInitiator()).isTrue();
        assertThat(stages.get(1).getRoleNames()).containsExactly(roleName);
        // Role candidates are listed by username: the member is the only holder of the role.
        assertThat(stages.get(1).getUserNames()).containsExactly(member);
        assertThat(stages.get(2).getUserNames()).containsExactly(manager);
        // The deployed XML carries the manager node added by design.
        assertThat(definitions.getDefinitionXml(definitionId).getXml()).contains("activity2");

        DefinitionStateForm state = new DefinitionStateForm();
        state.setSuspend(true);
        // Suspending hides the definition from the startable list, and resuming shows it again.
        definitions.updateDefinitionState(definitionId, state);
        assertThat(definitions.listStartableProcesses()).extracting(StartableProcessVO::getId).doesNotContain(definitionId);
        state.setSuspend(false);
        definitions.updateDefinitionState(definitionId, state);
        assertThat(definitions.listStartableProcesses()).extracting(StartableProcessVO::getId).contains(definitionId);
    }

    @Test
    void j40InstancesAreStartedFollowedCancelledAndTerminated() {
        String definitionId = deploy("leave_inst_" + RUN);
        // start signs in as the starter, who stays signed in for the cancel and the refused
        // terminate below.
        String cancelled = start(definitionId);
        assertThat(instances.getInstancePage(new WorkflowInstanceQuery()).getRecords())
                .filteredOn(i -> i.getId().equals(cancelled)).singleElement()
                .satisfies(i -> assertThat(i.getStatus()).isEqualTo(InstanceStatusEnum.RUNNING));
        var diagram = instances.getProcessDiagram(cancelled);
        // The starter's initiator node is passed right away, so the instance waits at the
        // department approval.
        assertThat(diagram.getActiveActivityIds()).containsExactly("activity1");
        assertThat(diagram.getExecutedActivityIds()).contains("startEvent", "initiator");
        InstanceDetailVO running = instances.getInstanceDetail(cancelled);
        assertThat(running.getDataJson()).contains("年假");
        assertThat(running.getStartUser()).isEqualTo(starter);
        // Stage index 1 is activity1 in the stage order initiator, activity1, activity2.
        assertThat(running.getActiveStageIndex()).isEqualTo(1);
        assertThat(running.getHistory()).extracting(ApprovalHistoryVO::getActivityId).endsWith("activity1");
        instances.cancelProcessInstance(cancelled);
        // A cancel by the starter is recorded with this delete reason.
        assertThat(instances.getInstanceDetail(cancelled).getDeleteReason()).isEqualTo("发起人撤销");

        // Terminated at the manager: the department approval was the last node really finished.
        String terminated = start(definitionId);
        // The starter sees the instance but holds no terminate permission.
        assertThatThrownBy(() -> instances.terminateProcessInstance(terminated, "不想等"))
                .isInstanceOf(AccessDeniedException.class);
        // The member signs in with the role code so the candidate group on activity1 matches.
        loginAs(member, roleCode);
        tasks.completeTask(todo(terminated).getId(), new CompleteTaskForm());
        loginAs("admin", "ROOT");
        // The admin signs in and ends the instance while it waits at the manager node.
        instances.terminateProcessInstance(terminated, "超时未批");
        InstanceDetailVO detail = instances.getInstanceDetail(terminated);
        assertThat(detail.getStatus()).isEqualTo(InstanceStatusEnum.TERMINATED);
        // Index 2 is activity2, where the instance stood when it was terminated.
        assertThat(detail.getActiveStageIndex()).isEqualTo(2);
        assertThat(instances.getHistory(terminated, new BaseQuery()).getRecords())
                .extracting(ApprovalHistoryVO::getActivityId).endsWith("activity1", "activity2");
    }

    @Test
    void j41TasksAreClaimedCompletedRejectedAndSummarised() {
        // After deploy the starter is the one signed in, because start signs in as the starter.
        String instance = start(deploy("leave_task_" + RUN));
        loginAs(member, roleCode);
        // The member sees the department task through the role, without being named on it.
        String first = todo(instance).getId();
        assertThat(tasks.getTaskDetail(first).getDataJson()).contains("年假");

        // Another user's task.
        loginAs(manager);
        // The manager is not a candidate for the department task, so completing it is refused.
        assertThatThrownBy(() -> tasks.completeTask(first, new CompleteTaskForm()))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("非你的待办");

        loginAs(member, roleCode);
        CompleteTaskForm agree = new CompleteTaskForm();
        agree.setComment("同意");
        tasks.completeTask(first, agree);
        // The completed task moves to the member's done page with its comment kept.
        assertThat(tasks.getDoneTaskPage(new WorkflowTaskQuery()).getRecords())
                .filteredOn(t -> t.getId().equals(first)).singleElement()
                .satisfies(t -> assertThat(t.getComment()).isEqualTo("同意"));

        loginAs(manager);
        String second = todo(instance).getId();
        // Only the earlier approval node is offered as a reject target; the current node is not.
        assertThat(tasks.listRejectTargets(second)).extracting(RejectTargetVO::getActivityId)
                .contains("activity1").doesNotContain("activity2");
        RejectTaskForm reject = new RejectTaskForm();
        reject.setTargetActivityId("activity1");
        reject.setComment("材料不全");
        tasks.rejectTask(second, reject);

        loginAs(member, roleCode);
        String again = todo(instance).getId();
        // The new task's history keeps both the approval and the reject comments.
        assertThat(tasks.getTaskDetail(again).getHistory()).extracting(ApprovalHistoryVO::getComment)
                .contains("同意", "材料不全");
        // The summary is expected to start with this prefix and to name the department node and
        // the reject comment.
        assertThat(tasks.aiSummarizeTask(again)).startsWith("摘要：").contains("部门审批", "材料不全");
    }

    @Test
    void j42ACompletedProcessReachesItsHandler() {
        // Deploying under COMPLETED_KEY makes this definition's key the one the handler answers
        // for.
        String instance = start(deploy(COMPLETED_KEY));
        loginAs(member, roleCode);
        tasks.completeTask(todo(instance).getId(), new CompleteTaskForm());
        loginAs(manager);
        // The manager node leads to the end event, so this completion ends the process.
        tasks.completeTask(todo(instance).getId(), new CompleteTaskForm());

        assertThat(COMPLETED).singleElement().satisfies(context -> {
            assertThat(context.processInstanceId()).isEqualTo(instance);
            assertThat(context.processDefinitionKey()).isEqualTo(COMPLETED_KEY);
            assertThat(context.startUserId()).isEqualTo(starter);
            // The handler's context is expected to carry a non-blank business key.
            assertThat(context.businessKey()).isNotBlank();
        });
    }

    /** Creates, designs and deploys a model with the given key; returns its definition id. */
    private String deploy(String key) {
        // The model is named "请假" plus its key, and the definition id is read back from the model
        // page by that name.
        loginAs("admin", "ROOT");
        ModelVO model = createModel(key, "请假" + key);
        design(model.getId());
        models.deployModel(model.getId());
        return page(model.getName()).getDefinitionId();
    }

    private ModelVO createModel(String key, String name) {
        // createModel returns the model found by name, so names must be unique; RUN in every name
        // makes them so.
        ModelForm form = new ModelForm();
        form.setKey(key);
        form.setName(name);
        models.saveModel(form);
        return page(name);
    }

    /** The template with a start form, the department role on its approval node and a manager node after it. */
    private void design(String modelId) {
        // Each replace needs the template's exact text. When a pattern is not found, replace
        // quietly changes nothing, and the failure shows up later at deploy or in the stage
        // checks. Every flow ending at endEvent is sent to activity2, and a new flow3 goes from
        // activity2 to the end. The diagram shape for activity2 and the edge for flow3 are added
        // just before the plane closes.
        var current = models.getModelXml(modelId);
        String xml = current.getXml()
                .replace("name=\"开始\">", "name=\"开始\" flowable:formKey=\"" + formKey + "\">")
                .replace("name=\"审批\">", "name=\"部门审批\" flowable:candidateGroups=\"" + roleCode + "\">")
                .replace("targetRef=\"endEvent\"/>", "targetRef=\"activity2\"/>\n"
                        + "<bpmn:userTask id=\"activity2\" name=\"经理审批\" flowable:assignee=\"" + manager + "\"/>\n"
                        + "<bpmn:sequenceFlow id=\"flow3\" sourceRef=\"activity2\" targetRef=\"endEvent\"/>")
                .replace("</bpmndi:BPMNPlane>", "<bpmndi:BPMNShape id=\"activity2_di\" bpmnElement=\"activity2\">"
                        + "<dc:Bounds x=\"460\" y=\"80\" width=\"100\" height=\"80\"/></bpmndi:BPMNShape>"
                        + "<bpmndi:BPMNEdge id=\"flow3_di\" bpmnElement=\"flow3\"><di:waypoint x=\"560\" y=\"120\"/>"
                        + "<di:waypoint x=\"600\" y=\"120\"/></bpmndi:BPMNEdge></bpmndi:BPMNPlane>");
        ModelXmlForm form = new ModelXmlForm();
        form.setXml(xml);
        // The save carries the revision just read, so the XML is saved over the model as it stood.
        form.setRevision(current.getRevision());
        models.saveModelXml(modelId, form);
    }

    private ModelVO page(String name) {
        // Takes the first row of a keyword search, relying on the RUN-suffixed name to match only
        // this run's model.
        return models.getModelPage(query(name)).getRecords().get(0);
    }

    private WorkflowModelQuery query(String name) {
        WorkflowModelQuery query = new WorkflowModelQuery();
        query.setKeywords(name);
        return query;
    }

    private String start(String definitionId) {
        // The starter signs in first so the instance's start user is the starter, as j40 and j42
        // check.
        loginAs(starter);
        StartProcessForm form = new StartProcessForm();
        form.setProcessDefinitionId(definitionId);
        // The data fills both start-form fields; "年假" is the text later checked in the data JSON
        // of the instance and the task.
        form.setFormData(Map.of("reason", "年假", "days", 3));
        return instances.startProcess(form);
    }

    private TodoTaskVO todo(String instanceId) {
        WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setPageSize(100);
        return tasks.getTodoTaskPage(query).getRecords().stream()
                .filter(task -> task.getProcessInstanceId().equals(instanceId)).findFirst().orElseThrow();
    }

    /**
     * Returns the username, not the id. The tests sign in with it, the manager node is assigned to
     * it, and stage names are compared with it; the role link alone uses the generated user id.
     */
    private String user(String username, String roleId) {
        User user = new User();
        user.setUsername(username);
        user.setNick(username);
        users.insert(user);
        if (roleId != null) {
            userRoles.insert(new UserRole(user.getId(), roleId));
        }
        return username;
    }

}
