/*
 * Serves deployed BPMN process definitions through the Flowable repository and enriches them with
 * account data. Each per-id operation first calls getDefinition, so an unknown id fails before any
 * other work is done. listProcessStages reads user tasks through BpmnModelHelper, collects their
 * candidate role codes and resolves those codes once through loadRoleDirectory. The resulting
 * lookup maps then label every stage. The bean is only registered when the property
 * features.workflow is "true".
 */
package com.talvero.workflow.service.impl;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.entity.UserRole;
import com.talvero.account.service.RoleService;
import com.talvero.account.service.UserRoleService;
import com.talvero.account.service.UserService;
import com.talvero.workflow.model.form.DefinitionStateForm;
import com.talvero.workflow.model.vo.ModelXmlVO;
import com.talvero.workflow.model.vo.ProcessStageVO;
import com.talvero.workflow.model.vo.StartableProcessVO;
import com.talvero.workflow.service.WorkflowDefinitionService;
import com.talvero.workflow.util.BpmnModelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * 流程定义服务实现
 */
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Service
@RequiredArgsConstructor
public class WorkflowDefinitionServiceImpl implements WorkflowDefinitionService {

    /**
     * Flowable's repository is used both for definition queries and for the suspend and activate
     * calls. The helper parses the BPMN model of a definition id.
     */
    private final RepositoryService repositoryService;
    private final BpmnModelHelper bpmnModelHelper;
    private final RoleService roleService;
    private final UserService userService;
    private final UserRoleService userRoleService;

    @Override
    public List<StartableProcessVO> listStartableProcesses() {
        // Only the highest version of each key that is not suspended is listed, sorted by key
        // ascending. The helper is called once per listed definition to find its start form key.
        return repositoryService.createProcessDefinitionQuery()
                .latestVersion()
                .active()
                .orderByProcessDefinitionKey()
                .asc()
                .list()
                .stream()
                .map(definition -> {
                    StartableProcessVO processVO = new StartableProcessVO();
                    processVO.setId(definition.getId());
                    processVO.setKey(definition.getKey());
                    processVO.setName(definition.getName());
                    processVO.setVersion(definition.getVersion());
                    processVO.setFormKey(bpmnModelHelper.getStartFormKey(definition.getId()));
                    return processVO;
                })
                .toList();
    }

    @Override
    public List<ProcessStageVO> listProcessStages(String definitionId) {
        // The result is discarded; the call only asserts that the definition exists.
        getDefinition(definitionId);
        List<BpmnModelHelper.UserTaskInfo> userTasks = bpmnModelHelper.getUserTasks(definitionId);
        if (userTasks.isEmpty()) {
            return List.of();
        }
        // Role codes are deduplicated across all tasks, so the role and user lookups run once per
        // request rather than once per task.
        Set<String> roleCodes = userTasks.stream()
                .flatMap(task -> task.candidateGroups().stream())
                .collect(Collectors.toSet());
        RoleDirectory directory = loadRoleDirectory(roleCodes);
        return userTasks.stream()
                .map(task -> {
                    // Users from all of a task's roles are merged and deduplicated. For example,
                    // roles mgr [alice, bob] and hr [bob] give [alice, bob]. The list is copied
                    // into an ArrayList because the assignee may be appended below.
                    List<String> userNames = new ArrayList<>(task.candidateGroups().stream()
                            .flatMap(code -> directory.roleUsers().getOrDefault(code, List.of()).stream())
                            .distinct()
                            .toList());
                    // An assignee expression mentioning "initiator" is resolved at run time, so it
                    // only sets the initiator flag and is not shown as a user name. A literal
                    // assignee such as carol is appended after deduplication and can therefore
                    // repeat a role user.
                    boolean byInitiator = StrUtil.isNotBlank(task.assignee()) && task.assignee().contains("initiator");
                    if (StrUtil.isNotBlank(task.assignee()) && !byInitiator) {
                        userNames.add(task.assignee());
                    }
                    return ProcessStageVO.builder()
                            .nodeId(task.nodeId())
                            .nodeName(task.nodeName())
                            .roleNames(task.candidateGroups().stream()
                                    .map(code -> directory.roleNames().getOrDefault(code, code))
                                    .toList())
                            .userNames(userNames)
                            .initiator(byInitiator)
                            .build();
                })
                .toList();
    }

    /** 流程阶段中角色编码 -> 角色名称 / 角色编码 -> 用户名列表 的映射 */
    private record RoleDirectory(Map<String, String> roleNames, Map<String, List<String>> roleUsers) {
    }

    /** 解析角色编码 -> 角色名称/该角色下的用户名列表 */
    private RoleDirectory loadRoleDirectory(Set<String> roleCodes) {
        // Both early returns yield empty maps, so callers fall back to codes and empty user lists
        // without extra queries.
        if (roleCodes.isEmpty()) {
            return new RoleDirectory(Map.of(), Map.of());
        }
        List<Role> roles = roleService.list(new LambdaQueryWrapper<Role>().in(Role::getCode, roleCodes));
        if (roles.isEmpty()) {
            return new RoleDirectory(Map.of(), Map.of());
        }
        List<String> roleIds = roles.stream().map(Role::getId).toList();
        // 角色 -> 用户ID
        Map<String, List<String>> userIdsByRole = userRoleService.list(new LambdaQueryWrapper<UserRole>()
                        .in(UserRole::getRoleId, roleIds))
                .stream()
                .collect(Collectors.groupingBy(UserRole::getRoleId,
                        Collectors.mapping(UserRole::getUserId, Collectors.toList())));
        Set<String> userIds = userIdsByRole.values().stream().flatMap(List::stream).collect(Collectors.toSet());
        // userService is skipped when no role has users.
        Map<String, String> usernameById = userIds.isEmpty() ? Collections.emptyMap() : userService.listByIds(userIds).stream()
                .collect(Collectors.toMap(User::getId, User::getUsername));
        Map<String, List<String>> roleUsers = new HashMap<>();
        // Maps are keyed by role code, the form the BPMN candidate groups use. A user id with no
        // loaded user maps to null, and the blank filter drops it.
        roles.forEach(role -> roleUsers.put(role.getCode(), userIdsByRole.getOrDefault(role.getId(), List.of()).stream()
                .map(usernameById::get)
                .filter(CharSequenceUtil::isNotBlank)
                .toList()));
        Map<String, String> roleNames = roles.stream().collect(Collectors.toMap(Role::getCode, Role::getName));
        return new RoleDirectory(roleNames, roleUsers);
    }

    @Override
    public ModelXmlVO getDefinitionXml(String definitionId) {
        getDefinition(definitionId);
        return new ModelXmlVO(bpmnModelHelper.getBpmnXml(definitionId));
    }

    @Override
    public void updateDefinitionState(String definitionId, DefinitionStateForm formData) {
        getDefinition(definitionId);
        // Only an explicit true suspends. A null or false value activates the definition.
        if (Boolean.TRUE.equals(formData.getSuspend())) {
            repositoryService.suspendProcessDefinitionById(definitionId);
        } else {
            repositoryService.activateProcessDefinitionById(definitionId);
        }
    }

    private ProcessDefinition getDefinition(String definitionId) {
        // The lookup matches the exact definition id, so one versioned definition is matched
        // rather than a key. A missing definition makes Hutool's Assert throw
        // IllegalArgumentException with the message shown.
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionId(definitionId)
                .singleResult();
        Assert.notNull(definition, "流程定义不存在");
        return definition;
    }
}
