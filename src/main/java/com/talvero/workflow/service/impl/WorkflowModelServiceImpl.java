/*
 * Manages workflow process models kept in the Flowable repository: paged listing with publish
 * state, creating a model with a starter diagram, renaming, reading and saving the BPMN XML,
 * deploying after validation, and deleting. Each mutating method, and getModelXml, calls
 * writes.acquire() before reading or writing any model. The model's version doubles as an edit
 * revision: reads return it, checkRevision compares it with the client's value and bumps it, and
 * the next saveModel persists the bump. Form references link form keys to an owner, either "Draft"
 * with a model id or "Deployment" with a process definition id; each save or deploy replaces them,
 * and getFormReferences reads them back.
 */
package com.talvero.workflow.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.account.model.entity.Role;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.RoleService;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.service.FormDefinitionService;
import com.talvero.workflow.mapper.FormReferenceMapper;
import com.talvero.workflow.mapper.WorkflowMapper;
import com.talvero.workflow.model.entity.FormReference;
import com.talvero.workflow.model.form.ModelForm;
import com.talvero.workflow.model.form.ModelXmlForm;
import com.talvero.workflow.model.query.WorkflowModelQuery;
import com.talvero.workflow.model.vo.ModelVO;
import com.talvero.workflow.model.vo.ModelXmlVO;
import com.talvero.workflow.service.WorkflowModelService;
import com.talvero.workflow.util.BpmnModelHelper;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.api.repository.EngineDeployment;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.Model;
import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程模型服务实现类
 */
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Service
@Slf4j
public class WorkflowModelServiceImpl implements WorkflowModelService {

    private final RepositoryService repositoryService;
    private final RuntimeService runtimeService;
    private final BpmnModelHelper bpmnModelHelper;
    private final RoleService roleService;
    private final WorkflowMapper workflowMapper;
    /**
     * Rows linking a form key to an owner type, owner id and process name; written only through
     * registerReferences and deleted per owner.
     */
    private final FormReferenceMapper references;
    /**
     * Acquired at the start of every mutating method and of getModelXml, before the first
     * repository read; what it guards is defined by AccountWriteLock.
     */
    private final AccountWriteLock writes;
    /**
     * Resolved lazily with getIfAvailable, so this service still starts when no
     * FormDefinitionService bean exists; binding forms then fails with a business error.
     */
    private final ObjectProvider<FormDefinitionService> forms;

    /**
     * 分页查询模型列表
     *
     * @param queryParams 查询参数（含分页与关键字）
     * @return 模型分页数据
     */
    @Override
    public Page<ModelVO> getModelPage(WorkflowModelQuery queryParams) {
        var query = this.repositoryService.createModelQuery();
        if (StrUtil.isNotBlank(queryParams.getKeywords())) {
            // The keyword is wrapped in % on both sides, so it matches anywhere in the model name.
            query.modelNameLike("%" + queryParams.getKeywords() + "%");
        }
        // The id tie-breaker gives a fixed order when update times are equal, so consecutive pages
        // neither repeat nor skip models.
        query.orderByLastUpdateTime().desc().orderByModelId().desc();

        // The total is counted on the same filtered query before the page is fetched, so it
        // matches the keyword filter.
        long total = query.count();
        List<Model> models = query.listPage(queryParams.offset(), queryParams.getPageSize());
        Page<ModelVO> page = new Page<>(queryParams.getPageNum(), queryParams.getPageSize(), total);

        List<ModelVO> records = models.stream()
                .map(this::toModelVO)
                .toList();
        // Publish state is filled for the whole page with a few batched queries instead of several
        // per model.
        fillPublishState(records);
        page.setRecords(records);
        return page;
    }

    /**
     * 批量填充各模型的发布信息
     *
     * @param records 模型列表
     */
    private void fillPublishState(List<ModelVO> records) {
        // An empty page returns at once, so no IN query is built from an empty key set.
        if (records.isEmpty()) {
            return;
        }
        // The mapper is given the distinct model keys of this page and returns definition ids;
        // only those definitions are loaded next.
        List<String> ids = this.workflowMapper.getLatestDefinitionIds(
                records.stream().map(ModelVO::getKey).collect(Collectors.toSet()));
        // Keyed by process definition key; if two returned definitions share a key, the merge
        // keeps the first one listed.
        Map<String, ProcessDefinition> latestDefinitions = ids.isEmpty() ? Map.of()
                : this.repositoryService.createProcessDefinitionQuery().processDefinitionIds(new HashSet<>(ids))
                .list().stream()
                .collect(Collectors.toMap(ProcessDefinition::getKey, definition -> definition, (a, b) -> a));
        if (latestDefinitions.isEmpty()) {
            return;
        }
        // Only keys that found a definition are kept, and distinct() removes repeated deployment
        // ids, so the toMap below never sees a duplicate key.
        List<String> deploymentIds = records.stream()
                .map(ModelVO::getKey).map(latestDefinitions::get)
                .filter(Objects::nonNull)
                .map(ProcessDefinition::getDeploymentId).distinct().toList();
        if (deploymentIds.isEmpty()) {
            return;
        }
        Map<String, Date> deploymentTimes = this.repositoryService.createDeploymentQuery()
                .deploymentIds(deploymentIds).list().stream()
                .collect(Collectors.toMap(EngineDeployment::getId, EngineDeployment::getDeploymentTime));
        // Models with no matching definition keep their publish fields unset, which is how an
        // unpublished model appears in the page.
        records.forEach(modelVO -> {
            ProcessDefinition definition = latestDefinitions.get(modelVO.getKey());
            if (definition == null) {
                return;
            }
            modelVO.setDefinitionId(definition.getId());
            modelVO.setPublishedVersion(definition.getVersion());
            modelVO.setSuspended(definition.isSuspended());
            // If the deployment is not among the loaded ones, the deployment time stays null.
            modelVO.setDeploymentTime(deploymentTimes.get(definition.getDeploymentId()));
        });
    }

    /**
     * 新建流程模型，并初始化空白画布
     *
     * @param formData 模型表单
     * @return 是否成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveModel(ModelForm formData) {
        // The lock is taken before the key-uniqueness check, so the check and the insert both
        // happen after acquiring it.
        this.writes.acquire();
        long count = repositoryService.createModelQuery()
                .modelKey(formData.getKey())
                .count();
        // Hutool's Assert throws IllegalArgumentException with this message when the key is
        // already used; nothing has been saved yet at that point.
        Assert.isTrue(count == 0, "模型标识已存在");

        Model model = repositoryService.newModel();
        // Version 0 is the first revision; the first edit must send revision 0, which
        // checkRevision then raises to 1.
        model.setVersion(0);
        model.setKey(formData.getKey());
        model.setName(formData.getName());

        // Only the description is stored in metaInfo, as a one-key JSON object.
        model.setMetaInfo(buildMetaInfo(formData.getDescription()));

        repositoryService.saveModel(model);

        // 绘图器的XML定义信息（当前默认模板）
        String bpmnXmlContent = INITIAL_XML_TEMPLATE.formatted(
                formData.getKey(),
                escapeXml(formData.getName())
        );
        // The editor source is attached after saveModel because it needs the model id that
        // saveModel assigns. The key is put into the template as given, while the name passes
        // through escapeXml since it sits inside an attribute; for example "A&B" becomes
        // "A&amp;B".
        repositoryService.addModelEditorSource(model.getId(), bpmnXmlContent.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * 更新流程模型（基于乐观锁版本校验）
     *
     * @param modelId  模型ID
     * @param formData 模型表单
     * @return 是否成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateModel(String modelId, ModelForm formData) {
        this.writes.acquire();
        Model model = getModel(modelId);
        // checkRevision raises the in-memory version, and the saveModel below persists it.
        // Example: stored version 3, client sends 3, the model is saved as 4; another client still
        // holding 3 then gets ConflictException.
        checkRevision(model, formData.getRevision());
        model.setName(formData.getName());
        model.setMetaInfo(buildMetaInfo(formData.getDescription()));
        repositoryService.saveModel(model);
        return true;
    }

    /**
     * 批量删除流程模型
     *
     * @param modelIds 模型ID列表
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void removeModels(List<String> modelIds) {
        // Ids that match no model are dropped silently, so an unknown id is not an error.
        this.writes.acquire();
        // 校验 删除的模型对应的流程实例是否已启动，如果发起了不能删除
        List<Model> models = modelIds.stream()
                .map(repositoryService::getModel)
                .filter(Objects::nonNull)
                .toList();
        // Every model is checked before any is removed, so one running instance aborts the whole
        // batch before any deletion happens.
        models.forEach(this::checkNoRunningInstance);
        models.forEach(this::removeModelAndDeployments);
    }

    /**
     * 校验该流程模型下并没有运行实例
     */
    private void checkNoRunningInstance(Model model) {
        // Counts instances by definition key, which covers every deployed version of the model,
        // not only the latest.
        long runningCount = this.runtimeService.createProcessInstanceQuery()
                .processDefinitionKey(model.getKey())
                .count();
        if (runningCount > 0) {
            throw new BusinessException("流程【" + model.getName() + "】存在 "
                    + runningCount + " 个运行中的实例，请先撤销或办结后再删除");
        }
    }

    /**
     * 挂起该模型下的所有流程定义，并删除模型及其草稿表单引用
     */
    private void removeModelAndDeployments(Model model) {
        // 该流程模型下并没有运行实例再进行删除
        this.repositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(model.getKey())
                .list().stream()
                .filter(definition -> !definition.isSuspended())
                .forEach(definition -> this.repositoryService.suspendProcessDefinitionById(definition.getId()));
        // Definitions are only suspended and their deployments stay in place; only the Draft
        // references and the model itself are deleted, and Deployment references are left as they
        // are.
        this.references.deleteOwner("Draft", model.getId());
        this.repositoryService.deleteModel(model.getId());
    }

    /**
     * 批量获取表单引用关系
     *
     * @param formKeys 表单标识集合
     * @return 表单标识 -> 引用的流程名称集合
     */
    @Override
    public Map<String, Set<String>> getFormReferences(Collection<String> formKeys) {
        // A null or empty input returns an immutable empty map without querying.
        if (CollUtil.isEmpty(formKeys)) {
            return Map.of();
        }
        HashMap<String, Set<String>> result = new HashMap<>();
        for (FormReference reference : this.references.selectList(new LambdaQueryWrapper<FormReference>()
                .in(FormReference::getFormKey, formKeys))) {
            // A TreeSet keeps each form's process names sorted and free of duplicates; form keys
            // with no references are simply absent from the result.
            result.computeIfAbsent(reference.getFormKey(), key -> new TreeSet<>())
                    .add(reference.getProcessName());
        }
        return result;
    }

    /**
     * 登记关系
     */
    private void registerReferences(String type, String owner, String name, Set<String> keys) {
        // Validation runs only when keys exist; an empty set skips it and still clears the owner's
        // old references below.
        if (!keys.isEmpty()) {
            FormDefinitionService definitions = this.forms.getIfAvailable();
            if (definitions == null) {
                throw new BusinessException("绑定流程表单前请启用动态表单功能");
            }
            for (String key : keys) {
                FormDefinition definition = definitions.getByFormKey(key);
                // Every key must resolve to a form definition whose category is "workflow"; the
                // first key that does not aborts before anything is deleted.
                if (definition == null || !"workflow".equals(definition.getCategory())) {
                    throw new BusinessException("流程表单不存在或类型错误：" + key);
                }
            }
        }
        // Deleting and then inserting replaces the owner's references in full; the name is copied
        // into each row, so it reflects the model name at the time of the call.
        this.references.deleteOwner(type, owner);
        // Sorting gives a fixed insertion order for the same key set.
        for (String key : keys.stream().sorted().toList()) {
            FormReference reference = new FormReference();
            reference.setOwnerType(type);
            reference.setOwnerId(owner);
            reference.setFormKey(key);
            reference.setProcessName(name);
            this.references.insert(reference);
        }
    }

    /**
     * 读取模型 XML 内容
     *
     * @param modelId 模型ID
     * @return XML 内容
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ModelXmlVO getModelXml(String modelId) {
        this.writes.acquire();
        Model model = getModel(modelId);
        byte[] source = repositoryService.getModelEditorSource(modelId);
        // A model with no editor source yields an empty string rather than null.
        ModelXmlVO result = new ModelXmlVO(source == null ? "" : new String(source, StandardCharsets.UTF_8));
        // The current version is returned as the revision the client must send back with its save.
        result.setRevision(model.getVersion().longValue());
        return result;
    }

    /**
     * 保存模型 XML 内容 ---- 设计流程
     *
     * @param modelId  模型ID
     * @param formData XML 表单
     * @return 是否成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveModelXml(String modelId, ModelXmlForm formData) {
        this.writes.acquire();
        Model model = getModel(modelId);
        checkRevision(model, formData.getRevision());
        // The revision is checked first, so a stale edit is rejected before the XML is parsed or
        // references are touched.
        Set<String> keys = this.bpmnModelHelper.getFormKeys(BpmnModelHelper.parseProcess(formData.getXml()));
        // References are registered before the XML is stored; if a form key is invalid, the
        // BusinessException stops the save and the transaction rolls back.
        registerReferences("Draft", modelId, model.getName(), keys);
        repositoryService.addModelEditorSource(modelId, formData.getXml().getBytes(StandardCharsets.UTF_8));
        // 保存递增后的修订号
        repositoryService.saveModel(model);
        return true;

    }

    /**
     * 根据流程模型设计内容部署流程
     *
     * @param modelId 模型ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deployModel(String modelId) {
        this.writes.acquire();
        Model model = getModel(modelId);
        byte[] source = repositoryService.getModelEditorSource(modelId);
        // A missing or zero-length source is rejected before any parsing.
        if (source == null || source.length == 0) {
            throw new BusinessException("模型内容为空，请先设计流程图");
        }
        // 校验所有任务节点均已配置办理人
        String bpmnXml = new String(source, StandardCharsets.UTF_8);
        // Validation and deployment both use the stored source, not client input, so only a saved
        // design can be published.
        org.flowable.bpmn.model.Process process = BpmnModelHelper.parseProcess(bpmnXml);
        // Any task named here blocks deployment; the message lists them joined by the Chinese
        // enumeration comma.
        List<String> unassignedTasks = this.bpmnModelHelper.getUnassignedTaskNames(process);
        if (!unassignedTasks.isEmpty()) {
            throw new BusinessException("节点【" + String.join("、", unassignedTasks)
                    + "】未配置办理人，发布后将无人可审批，请补充后重试");
        }
        // 校验候选组启用状态
        Set<String> groupCodes = this.bpmnModelHelper.getCandidateGroups(process);
        if (!groupCodes.isEmpty()) {
            // A code counts as valid only if a role with that code exists and is enabled; disabled
            // roles fail the same way as missing ones.
            Set<String> existingCodes = this.roleService.list(new LambdaQueryWrapper<Role>()
                            .in(Role::getCode, groupCodes).eq(Role::getIsEnable, true))
                    .stream()
                    .map(Role::getCode)
                    .collect(Collectors.toSet());
            // Sorting the invalid codes keeps the error message stable for the same input.
            List<String> invalidCodes = groupCodes.stream()
                    .filter(code -> !existingCodes.contains(code))
                    .sorted()
                    .toList();
            if (!invalidCodes.isEmpty()) {
                throw new BusinessException("候选组【" + String.join("、", invalidCodes)
                        + "】不存在或已停用，请核对角色后重试");
            }
        }
        // 部署流程定义，并为每个流程定义登记表单引用
        try {
            // The resource name ends in .bpmn20.xml, the suffix Flowable recognizes as a BPMN
            // resource when deploying.
            Deployment deployment = this.repositoryService.createDeployment()
                    .name(model.getName())
                    .key(model.getKey())
                    .addString(model.getKey() + ".bpmn20.xml", bpmnXml)
                    .deploy();
            Set<String> keys = this.bpmnModelHelper.getFormKeys(process);
            // Each definition created by this deployment gets its own reference set, owned by its
            // definition id under the "Deployment" type.
            for (ProcessDefinition definition : this.repositoryService.createProcessDefinitionQuery()
                    .deploymentId(deployment.getId()).list()) {
                registerReferences("Deployment", definition.getId(), model.getName(), keys);
            }
        } catch (BusinessException e) {
            // Business errors, such as an invalid form key, are rethrown unchanged so their
            // specific message reaches the caller; any other failure is replaced by the generic
            // check message.
            throw e;
        } catch (Exception e) {
            // 其余异常统一视为流程文件校验失败
            throw new BusinessException("流程文件校验失败，请检查节点连线与属性配置");
        }
    }

    /**
     * 获取流程模型
     *
     * @param modelId 模型ID
     * @return 模型信息
     */
    private Model getModel(String modelId) {
        Model model = repositoryService.getModel(modelId);
        // A missing model raises IllegalArgumentException from Hutool's Assert with this message.
        Assert.notNull(model, "流程模型不存在");
        return model;
    }

    /**
     * 校验编辑版本号并自增
     *
     * @param model    流程模型
     * @param revision 前端携带的版本号
     */
    private void checkRevision(Model model, Long revision) {
        // 检验前端提交的修订版本号是否有效
        if (revision == null || revision < 0) {
            // A revision must be non-null, at least 0, and equal the stored version; on a match
            // the version is raised with Math.incrementExact, which throws ArithmeticException
            // instead of wrapping if the Integer version would overflow.
            throw new BusinessException("请提供有效的编辑版本");
        }
        // 版本号不一致（并发编辑）
        if (revision.longValue() != model.getVersion().longValue()) {
            // A mismatch means someone else saved since this client read the model, so the stale
            // edit is refused.
            throw new ConflictException();
        }
        // 版本号 + 1
        model.setVersion(Math.incrementExact(model.getVersion()));
    }

    /**
     * 构建模型元数据（仅存储描述）
     *
     * @param description 描述
     * @return 元数据 JSON
     */
    private String buildMetaInfo(String description) {
        // The whole metaInfo is overwritten, so any other keys previously stored there are not
        // kept.
        return JSONUtil.createObj().set("description", description).toString();
    }

    /**
     * 转换模型视图对象
     *
     * @param model 流程模型
     * @return 模型视图对象
     */
    private ModelVO toModelVO(Model model) {
        ModelVO modelVO = new ModelVO();
        modelVO.setId(model.getId());
        modelVO.setName(model.getName());
        modelVO.setKey(model.getKey());
        modelVO.setDescription(parseMetaDescription(model.getMetaInfo()));
        modelVO.setVersion(model.getVersion());
        // 修订号取模型版本号
        modelVO.setRevision(model.getVersion().longValue());
        modelVO.setCreateAt(model.getCreateTime());
        modelVO.setUpdateAt(model.getLastUpdateTime());
        return modelVO;
    }

    /**
     * 解析元数据中的描述
     *
     * @param metaInfo 元数据 JSON
     * @return 描述
     */
    private String parseMetaDescription(String metaInfo) {
        // Blank or non-object metaInfo yields a null description instead of a parse error.
        if (StrUtil.isBlank(metaInfo) || !JSONUtil.isTypeJSONObject(metaInfo)) {
            return null;
        }
        return JSONUtil.parseObj(metaInfo).getStr("description");
    }

    /**
     * XML 特殊字符转义（新建模型时填入 name 的场景）
     *
     * @param text 原文
     * @return 转义后的文本
     */
    private String escapeXml(String text) {
        // Ampersand must be replaced first; otherwise the entities added by the later replacements
        // would be escaped again, e.g. "<" would end up as "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * 新建模型时内置的空白绘图模板
     */
    private static final String INITIAL_XML_TEMPLATE = """
            <?xml version="1.0" encoding="UTF-8"?>
            <bpmn:definitions xmlns:bpmn="http://www.omg.org/spec/BPMN/20100524/MODEL"
                              xmlns:bpmndi="http://www.omg.org/spec/BPMN/20100524/DI"
                              xmlns:dc="http://www.omg.org/spec/DD/20100524/DC"
                              xmlns:di="http://www.omg.org/spec/DD/20100524/DI"
                              xmlns:flowable="http://flowable.org/bpmn"
                              id="Definitions_%1$s" targetNamespace="http://flowable.org/bpmn">
              <bpmn:process id="%1$s" name="%2$s" isExecutable="true">
                <bpmn:startEvent id="startEvent" name="开始">
                  <bpmn:outgoing>flow1</bpmn:outgoing>
                </bpmn:startEvent>
                <bpmn:userTask id="initiator" name="发起申请" flowable:assignee="${initiator}"
                               flowable:skipExpression="${_SKIP_INITIATOR == true}">
                  <bpmn:incoming>flow1</bpmn:incoming>
                  <bpmn:outgoing>flowInitiator</bpmn:outgoing>
                </bpmn:userTask>
                <bpmn:userTask id="activity1" name="审批">
                  <bpmn:incoming>flowInitiator</bpmn:incoming>
                  <bpmn:outgoing>flow2</bpmn:outgoing>
                </bpmn:userTask>
                <bpmn:endEvent id="endEvent" name="结束">
                  <bpmn:incoming>flow2</bpmn:incoming>
                </bpmn:endEvent>
                <bpmn:sequenceFlow id="flow1" sourceRef="startEvent" targetRef="initiator"/>
                <bpmn:sequenceFlow id="flowInitiator" sourceRef="initiator" targetRef="activity1"/>
                <bpmn:sequenceFlow id="flow2" sourceRef="activity1" targetRef="endEvent"/>
              </bpmn:process>
              <bpmndi:BPMNDiagram id="BPMNDiagram_%1$s">
                <bpmndi:BPMNPlane id="BPMNPlane_%1$s" bpmnElement="%1$s">
                  <bpmndi:BPMNShape id="startEvent_di" bpmnElement="startEvent">
                    <dc:Bounds x="152" y="102" width="36" height="36"/>
                  </bpmndi:BPMNShape>
                  <bpmndi:BPMNShape id="initiator_di" bpmnElement="initiator">
                    <dc:Bounds x="240" y="80" width="100" height="80"/>
                  </bpmndi:BPMNShape>
                  <bpmndi:BPMNShape id="activity1_di" bpmnElement="activity1">
                    <dc:Bounds x="350" y="80" width="100" height="80"/>
                  </bpmndi:BPMNShape>
                  <bpmndi:BPMNShape id="endEvent_di" bpmnElement="endEvent">
                    <dc:Bounds x="502" y="102" width="36" height="36"/>
                  </bpmndi:BPMNShape>
                  <bpmndi:BPMNEdge id="flow1_di" bpmnElement="flow1">
                    <di:waypoint x="188" y="120"/>
                    <di:waypoint x="240" y="120"/>
                  </bpmndi:BPMNEdge>
                  <bpmndi:BPMNEdge id="flowInitiator_di" bpmnElement="flowInitiator">
                    <di:waypoint x="340" y="120"/>
                    <di:waypoint x="350" y="120"/>
                  </bpmndi:BPMNEdge>
                  <bpmndi:BPMNEdge id="flow2_di" bpmnElement="flow2">
                    <di:waypoint x="450" y="120"/>
                    <di:waypoint x="502" y="120"/>
                  </bpmndi:BPMNEdge>
                </bpmndi:BPMNPlane>
              </bpmndi:BPMNDiagram>
            </bpmn:definitions>
            """;

}
