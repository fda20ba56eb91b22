/*
 * Manages dynamic form definitions: drafts are created, edited, published with versioned rule
 * snapshots, disabled and deleted, rendered for filling or for public access, and linked to a menu
 * permission that is granted to roles. The bean is registered only when the features.form property
 * is true. Update, publish, delete and permission linking lock the form row with SELECT ... FOR
 * UPDATE inside a transaction. Update, disable and permission linking pass the stored revision
 * into updateById and turn a false result into a ConflictException. Publishing, and rule changes
 * on a published form, raise the version and insert a snapshot through saveSnapshot. Menu linking
 * runs saveFormPermission, then ensureDefaultCatalog when no parent is given, then a permission
 * add or update, then assignPermissionToRoles.
 */
package com.talvero.form.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.enums.PermissionKindEnum;
import com.talvero.account.mapper.RolePermissionMapper;
import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.entity.RolePermission;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.PermissionService;
import com.talvero.account.service.RolePermissionService;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.model.KeyValue;
import com.talvero.common.model.Option;
import com.talvero.common.security.service.AccessService;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.support.ai.AiChatService;
import com.talvero.common.support.ai.PromptLoader;
import com.talvero.form.converter.FormConverter;
import com.talvero.form.enums.FormCategoryEnum;
import com.talvero.form.enums.FormStatusEnum;
import com.talvero.form.mapper.FormDataMapper;
import com.talvero.form.mapper.FormDefinitionMapper;
import com.talvero.form.mapper.FormSnapshotMapper;
import com.talvero.form.model.entity.FormData;
import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.entity.FormSnapshot;
import com.talvero.form.model.form.FormDefinitionForm;
import com.talvero.form.model.form.FormPermissionForm;
import com.talvero.form.model.query.FormDefinitionQuery;
import com.talvero.form.model.vo.FormDefinitionPageVO;
import com.talvero.form.model.vo.FormPermissionVO;
import com.talvero.form.model.vo.FormRenderVO;
import com.talvero.form.service.FormDefinitionService;
import com.talvero.form.service.FormReferences;
import com.talvero.form.util.FormRuleValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单定义服务实现
 */
@ConditionalOnProperty(prefix = "features", name = "form", havingValue = "true")
@Service
@RequiredArgsConstructor
public class FormDefinitionServiceImpl extends ServiceImpl<FormDefinitionMapper, FormDefinition>
        implements FormDefinitionService {
    /**
     * Acquired first in updateFormDefinition, removeFormDefinition and saveFormPermission, before
     * their row-locking reads; publish and disable do not call it.
     */
    private final AccountWriteLock writes;

    /** 系统预置规则生成提示词 */
    private static final String SYSTEM_PROMPT_PATH = "form/system.md";
    private final FormConverter formConverter;
    private final PermissionService permissionService;
    private final RolePermissionService rolePermissionService;
    private final FormSnapshotMapper formSnapshotMapper;
    private final FormDataMapper formDataMapper;
    /**
     * Resolved lazily through getIfAvailable, so the service runs without any FormReferences bean,
     * in which case checkProcessReferences skips the reference check.
     */
    private final ObjectProvider<FormReferences> formReferences;
    private final AiChatService aiChatService;
    private final PromptLoader promptLoader;
    /**
     * Mapper used only by getFillableForm for the role-to-menu access check; listing, removing and
     * batch-inserting role links go through rolePermissionService.
     */
    private final RolePermissionMapper rolePermissions;
    /**
     * Answers permission-code checks for the current user in getFormRender and getFillableForm.
     */
    private final AccessService access;


    /** 动态表单目录下的默认分类目录名称 */
    private static final String DEFAULT_CATALOG_NAME = "表单中心";
    /** 管理员预置动态表单目录编码 */
    private static final String FORM_ADMIN_CATALOG_CODE = "form";

    /**
     * 分页获取表单列表
     */
    @Override
    public Page<FormDefinitionPageVO> getFormDefinitionPage(FormDefinitionQuery queryParams) {
        int pageNum = queryParams.getPageNum();
        int pageSize = queryParams.getPageSize();
        // Page number and size come straight from the query object; the mapper's own query fills
        // the page, so any filtering on queryParams happens there.
        return this.baseMapper.getFormDefinitionPage(new Page<>(pageNum, pageSize), queryParams);
    }

    /**
     * 获取表单详情
     */
    @Override
    public FormDefinition getFormDefinition(String id) {
        // Returns null for an unknown id instead of throwing, unlike getFormDefinitionForm.
        return this.getById(id);
    }

    /**
     * 获取表单编辑表单
     */
    @Override
    public FormDefinitionForm getFormDefinitionForm(String id) {
        FormDefinition entity = this.getById(id);
        if (entity == null) {
            throw new BusinessException("表单不存在");
        }
        return formConverter.toForm(entity);
    }

    /**
     * 新增表单
     */
    @Override
    public boolean saveFormDefinition(FormDefinitionForm formData) {
        // Rules are validated before the key check, so malformed JSON is rejected even when the
        // key is also taken.
        FormRuleValidator.checkDefinition(formData.getFormJson(), formData.getOptionsJson());
        String formKey = formData.getFormKey();
        long count = this.count(new LambdaQueryWrapper<FormDefinition>()
                .eq(FormDefinition::getFormKey, formKey));
        // A form key may be used by only one row; any existing row with the same key fails with
        // 表单标识已存在.
        Assert.isTrue(count == 0, "表单标识已存在");

        FormDefinition entity = formConverter.toEntity(formData);
        // Clearing the id lets the insert assign one, and the fixed values below make every new
        // form start as a draft at revision 0 and version 1, whatever the caller sent.
        entity.setId(null);
        entity.setRevision(0L);
        entity.setStatus(FormStatusEnum.DRAFT.getValue());
        entity.setVersion(1);
        // 默认一般表单
        if (StrUtil.isBlank(entity.getCategory())) {
            entity.setCategory(FormCategoryEnum.NORMAL.getValue());
        }
        if (entity.getFormJson() == null) {
            // A null rule JSON is stored as an empty JSON array, so the stored rules are an empty
            // list rather than null.
            entity.setFormJson("[]");
        }
        return this.save(entity);
    }

    /**
     * 修改表单
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean updateFormDefinition(String id, FormDefinitionForm formData) {
        // Taken before validation and the row lock; everything below runs in one transaction that
        // rolls back on any exception.
        writes.acquire();
        FormRuleValidator.checkDefinition(formData.getFormJson(), formData.getOptionsJson());
        // FOR UPDATE holds the form row until the transaction ends, so the status, revision and
        // JSON read here stay current for the version decision below.
        FormDefinition entity = this.getOne(new LambdaQueryWrapper<FormDefinition>()
                .eq(FormDefinition::getId, id)
                .last("FOR UPDATE"));
        if (entity == null) {
            throw new BusinessException("表单不存在");
        }
        // The caller's revision is checked against the stored one before any field is compared or
        // changed.
        entity.checkRevision(formData.getRevision());
        // 表单标识一旦创建不可修改
        if (formData.getFormKey() != null && !formData.getFormKey().equals(entity.getFormKey())) {
            throw new BusinessException("表单标识创建后不可修改");
        }
        // 仅草稿状态可修改基本信息，规则与公开设置任何状态都可修改
        FormDefinition updateEntity = new FormDefinition();
        // A fresh entity carries only the fields meant to change, plus the id and the stored
        // revision that updateById uses.
        updateEntity.setId(id);
        updateEntity.setRevision(entity.getRevision());
        // Name, description and category change only while the form is a draft; a null description
        // keeps the stored one.
        if (FormStatusEnum.DRAFT.getValue().equals(entity.getStatus())) {
            updateEntity.setFormName(formData.getFormName());
            updateEntity.setDescription(formData.getDescription() == null ? entity.getDescription() : formData.getDescription());
            updateEntity.setCategory(formData.getCategory());
        }
        // Rules, options and the public flag are copied in every status; a null options JSON keeps
        // the stored options.
        updateEntity.setFormJson(formData.getFormJson());
        updateEntity.setOptionsJson(formData.getOptionsJson() == null ? entity.getOptionsJson() : formData.getOptionsJson());
        updateEntity.setIsPublic(formData.getIsPublic());

        // 已发布表单的规则内容真正发生变化时才升版本号（公开权限变更不升）
        boolean published = FormStatusEnum.PUBLISHED.getValue().equals(entity.getStatus());
        // A rule counts as changed only when the incoming value is non-null and differs: with
        // stored formJson "[x]", an incoming null is unchanged and "[y]" is changed, moving a
        // published form from version 3 to 4, while a draft keeps its version.
        boolean rulesChanged = (formData.getFormJson() != null && !Objects.equals(formData.getFormJson(), entity.getFormJson()))
                || (formData.getOptionsJson() != null && !Objects.equals(formData.getOptionsJson(), entity.getOptionsJson()));
        if (published && rulesChanged) {
            updateEntity.setVersion(entity.getVersion() + 1);
        }
        boolean result = updateById(updateEntity);
        // False means no row matched the id and revision; it is raised as a conflict and rolls
        // back the transaction.
        if (!result) {
            throw new ConflictException();
        }
        // 为反映版本变化，为已发布表单保存新的规则快照
        if (result && published && rulesChanged) {
            // The locked entity is patched in memory with the new version and the non-null rule
            // fields, so the snapshot holds the post-update content without another read.
            entity.setVersion(updateEntity.getVersion());
            if (formData.getFormJson() != null) {
                entity.setFormJson(formData.getFormJson());
            }
            if (formData.getOptionsJson() != null) {
                entity.setOptionsJson(formData.getOptionsJson());
            }
            saveSnapshot(entity);
        }
        return result;
    }

    /**
     * 删除表单
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void removeFormDefinition(List<String> ids) {
        // Locking the requested rows in ascending id order makes concurrent deletes take row locks
        // in the same order.
        writes.acquire();
        List<FormDefinition> forms = this.list(new LambdaQueryWrapper<FormDefinition>()
                .in(FormDefinition::getId, ids)
                .orderByAsc(FormDefinition::getId)
                .last("FOR UPDATE"));
        // 被流程图节点引用的表单不能删除
        checkProcessReferences(forms);
        // 已有提交数据的表单不能删除（要删除的数据需要保留历史将表单停用，而不是删除）
        long dataCount = formDataMapper.selectCount(new LambdaQueryWrapper<FormData>()
                .in(FormData::getFormId, ids));
        // Submissions are counted across all requested ids, so one form with data blocks the whole
        // batch.
        if (dataCount > 0) {
            throw new BusinessException("表单已有提交数据，请停用并保留历史，不能删除");
        }
        // Rows are removed before their permissions and snapshots; a failure in the cleanup loop
        // rolls the deletion back with the transaction.
        this.removeByIds(ids);
        // 清理权限与快照
        for (FormDefinition form : forms) {
            // Only forms already linked to a menu permission have one to delete; snapshots are
            // deleted for every locked form.
            if (form.getPermissionId() != null) {
                permissionService.delete(form.getPermissionId());
            }
            formSnapshotMapper.delete(new LambdaQueryWrapper<FormSnapshot>()
                    .eq(FormSnapshot::getFormId, form.getId()));
        }
    }

    /** 检查表单是否被流程图节点引用，流程图模块不存在时跳过 */
    private void checkProcessReferences(List<FormDefinition> forms) {
        FormReferences referencesQuery = formReferences.getIfAvailable();
        // Returns early when no FormReferences bean exists or no forms were found, so no lookup is
        // made with an empty key set.
        if (referencesQuery == null || forms.isEmpty()) {
            return;
        }
        // The lookup is keyed by form key; a form is blocked when its key is in the returned map,
        // whose value lists the referencing process names.
        Map<String, Set<String>> references = referencesQuery.getFormReferences(
                forms.stream().map(FormDefinition::getFormKey).collect(Collectors.toSet()));
        // For a form named X referenced by processes P1 and P2 the message is 表单【X】被流程【P1、P2】引用,
        // and several such messages are joined with ；.
        List<String> blocked = forms.stream()
                .filter(form -> references.containsKey(form.getFormKey()))
                .map(form -> StrUtil.format("表单【{}】被流程【{}】引用",
                        form.getFormName(), String.join("、", references.get(form.getFormKey()))))
                .toList();
        if (!blocked.isEmpty()) {
            throw new BusinessException(String.join("；", blocked) + "，请先解除流程绑定后删除");
        }
    }

    /**
     * 发布表单
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean publishFormDefinition(String id) {
        // The row lock serializes concurrent publishes of the same form; a missing form fails
        // before any update.
        FormDefinition entity = this.getOne(new LambdaQueryWrapper<FormDefinition>()
                .eq(FormDefinition::getId, id)
                .last("FOR UPDATE"));
        if (entity == null) {
            throw new BusinessException("表单不存在");
        }
        // 原子更新：版本号递增，状态改为已发布
        boolean result = update(new LambdaUpdateWrapper<FormDefinition>()
                .eq(FormDefinition::getId, id)
                .set(FormDefinition::getStatus, FormStatusEnum.PUBLISHED.getValue())
                .setSql("revision = revision + 1, version = version + 1"));
        // After a successful update the row is re-read so the snapshot gets the version
        // incremented in SQL, which the locked entity does not hold; publishing an already
        // published form also increments and snapshots.
        if (result) {
            // 保存版本快照
            FormDefinition published = this.getById(id);
            saveSnapshot(published);
        }
        return result;
    }

    /**
     * 保存表单版本快照
     *
     * @param form 表单定义
     */
    private void saveSnapshot(FormDefinition form) {
        // Each snapshot records the form id, its current version and both JSON strings; callers
        // set the version first, so the snapshot matches the stored row.
        FormSnapshot snapshot = new FormSnapshot();
        snapshot.setFormId(form.getId());
        snapshot.setVersion(form.getVersion());
        snapshot.setFormJson(form.getFormJson());
        snapshot.setOptionsJson(form.getOptionsJson());
        formSnapshotMapper.insert(snapshot);
    }

    /**
     * 停用表单
     */
    @Override
    public boolean disableFormDefinition(String id) {
        // No row lock or transaction here; the stored revision passed to updateById is what
        // detects a concurrent change, and a form in any status can be disabled.
        FormDefinition entity = this.getById(id);
        if (entity == null) {
            throw new BusinessException("表单不存在");
        }
        // 修改状态为已停用
        FormDefinition updateEntity = new FormDefinition();
        updateEntity.setId(id);
        updateEntity.setStatus(FormStatusEnum.DISABLED.getValue());
        updateEntity.setRevision(entity.getRevision());
        if (!updateById(updateEntity)) {
            throw new ConflictException();
        }
        return true;
    }

    /**
     * 获取表单渲染数据
     */
    @Override
    public FormRenderVO getFormRender(String formKey) {
        // 具有表单数据列表权限的可以预览未发布/停用表单
        if (access.hasPerm("form:data:list")) {
            // Holders of form:data:list get the form in any status; everyone else must pass the
            // status and role checks in getFillableForm.
            return toRenderVO(getByFormKey(formKey));
        }
        return toRenderVO(getFillableForm(formKey));
    }

    /** 获取可供填写的表单（已发布且有填写权限） */
    @Override
    public FormDefinition getFillableForm(String formKey) {
        // getByFormKey throws for an unknown key, so form is non-null here.
        FormDefinition form = getByFormKey(formKey);
        if (!FormStatusEnum.PUBLISHED.getValue().equals(form.getStatus())) {
            throw new BusinessException("表单未发布或已停用");
        }
        // 拥有管理权限的人具备全部填写权限；其他人需授予其角色填写权限
        Set<String> roles = SecurityUtils.getRoles();
        // Holders of form:definition:update skip the role check; others are refused when the form
        // has no linked menu permission, they have no roles, or none of their roles can access
        // that menu.
        if (!access.hasPerm("form:definition:update")
                && (form.getPermissionId() == null || roles.isEmpty()
                || !rolePermissions.canAccessMenu(roles, form.getPermissionId()))) {
            throw new AccessDeniedException("无权填写此表单");
        }
        return form;
    }

    /** 表单实体转渲染对象 */
    private FormRenderVO toRenderVO(FormDefinition entity) {
        // Only key, name, version and the two JSON strings are copied; id, status and the
        // permission link are not.
        FormRenderVO renderVO = new FormRenderVO();
        renderVO.setFormKey(entity.getFormKey());
        renderVO.setFormName(entity.getFormName());
        renderVO.setVersion(entity.getVersion());
        renderVO.setFormJson(entity.getFormJson());
        renderVO.setOptionsJson(entity.getOptionsJson());
        return renderVO;
    }

    /** 获取公开表单渲染数据（仅已发布且已开放公开的表单） */
    @Override
    public FormRenderVO getPublicFormRender(String formKey) {
        // All three conditions are in the query, so a draft, disabled or non-public form gives the
        // same not-found error as an unknown key.
        FormDefinition entity = this.getOne(new LambdaQueryWrapper<FormDefinition>()
                .eq(FormDefinition::getFormKey, formKey)
                .eq(FormDefinition::getStatus, FormStatusEnum.PUBLISHED.getValue())
                .eq(FormDefinition::getIsPublic, 1)
                .last("LIMIT 1"));
        if (entity == null) {
            throw new BusinessException("表单不存在或未开放公开访问");
        }
        return toRenderVO(entity);
    }

    /** 按表单标识获取表单（不限状态） */
    @Override
    public FormDefinition getByFormKey(String formKey) {
        // Status is not checked; LIMIT 1 keeps the result to at most one row for the key.
        FormDefinition form = this.getOne(new LambdaQueryWrapper<FormDefinition>()
                .eq(FormDefinition::getFormKey, formKey)
                .last("LIMIT 1"));
        if (form == null) {
            throw new BusinessException("表单不存在");
        }
        return form;
    }

    /**
     * 分配表单权限
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean saveFormPermission(String formId, FormPermissionForm permissionForm) {
        // Same order as updateFormDefinition: the write lock first, then the form row locked until
        // commit.
        writes.acquire();
        FormDefinition form = this.getOne(new LambdaQueryWrapper<FormDefinition>()
                .eq(FormDefinition::getId, formId)
                .last("FOR UPDATE"));
        if (form == null) {
            throw new BusinessException("表单不存在");
        }
        // 校验/确定上级菜单：未指定时使用默认目录，指定时必须是已存在的目录
        Permission parentPermission;
        // A null parent uses the default catalog; an explicit parent must exist and be of catalog
        // kind.
        if (permissionForm.getParentId() == null) {
            parentPermission = ensureDefaultCatalog();
        } else {
            parentPermission = permissionService.getById(permissionForm.getParentId());
            if (parentPermission == null) {
                throw new BusinessException("上级菜单不存在");
            }
            if (!PermissionKindEnum.CATALOG.getValue().equals(parentPermission.getKind())) {
                throw new BusinessException("上级菜单必须为目录类型");
            }
        }

        // The route name comes from the form id with dashes removed, e.g. id "ab-12-cd" gives
        // "FormRenderab12cd"; it is also the key used to find the permission again below.
        String routeName = "FormRender" + form.getId().replace("-", "");
        // A linked permission is updated in place; a form without a link, or whose linked
        // permission no longer exists, gets a new menu added.
        Permission current = form.getPermissionId() == null ? null
                : permissionService.getById(form.getPermissionId());

        PermissionForm permissionFormData = new PermissionForm();
        permissionFormData.setId(current == null ? null : current.getId());
        permissionFormData.setParentId(parentPermission.getId());
        permissionFormData.setName(permissionForm.getPermissionName());
        permissionFormData.setKind(PermissionKindEnum.MENU.getValue());
        permissionFormData.setRouteName(routeName);
        permissionFormData.setRoutePath(form.getFormKey());
        permissionFormData.setComponent("form/render");
        // The menu uses the form key both as its route path and as the formKey route parameter.
        permissionFormData.setParams(List.of(new KeyValue("formKey", form.getFormKey())));
        permissionFormData.setVisible(1);
        permissionFormData.setSortNumber(1D);
        if (current != null) {
            // The permission's own revision is passed along when updating it.
            permissionFormData.setRevision(current.getRevision());
        }
        boolean result = current == null
                ? permissionService.add(permissionFormData)
                : permissionService.update(current.getId(), permissionFormData);
        // A false add or update returns false before the form is linked or any role is assigned.
        if (!result) {
            return false;
        }

        // The saved permission is re-read by route name because add and update report only
        // success, not the id.
        Permission permission = permissionService.getOne(
                new LambdaQueryWrapper<Permission>().eq(Permission::getRouteName, routeName).last("LIMIT 1"));
        // 关联表单与权限
        FormDefinition updateForm = new FormDefinition();
        updateForm.setId(formId);
        // Linking uses the revision read under lock; a mismatch raises a conflict and rolls back
        // the permission change too.
        updateForm.setRevision(form.getRevision());
        updateForm.setPermissionId(permission.getId());
        if (!updateById(updateForm)) {
            throw new ConflictException();
        }

        // 分配角色权限
        assignPermissionToRoles(permission.getId(), permissionForm.getRoleIds());
        return true;
    }

    /** 获取或创建管理员预置动态表单管理目录下的表单中心目录 */
    private Permission ensureDefaultCatalog() {
        // The preset catalog with code form is locked, so concurrent callers in transactions
        // cannot both create the default child; a missing preset fails through Assert.
        Permission adminCatalog = permissionService.getOne(
                new LambdaQueryWrapper<Permission>()
                        .eq(Permission::getCode, FORM_ADMIN_CATALOG_CODE)
                        .eq(Permission::getKind, PermissionKindEnum.CATALOG.getValue())
                        .last("FOR UPDATE"));
        Assert.notNull(adminCatalog, "动态表单目录不存在，请配置基础菜单");
        // The same locking query is reused after the insert, so the default catalog is found by
        // its parent and the route path center, not by its name.
        LambdaQueryWrapper<Permission> catalogQuery = new LambdaQueryWrapper<Permission>()
                        .eq(Permission::getParentId, adminCatalog.getId())
                        .eq(Permission::getRoutePath, "center")
                        .eq(Permission::getKind, PermissionKindEnum.CATALOG.getValue())
                        .last("FOR UPDATE");
        Permission catalog = permissionService.getOne(catalogQuery);
        if (catalog != null) {
            return catalog;
        }
        PermissionForm permissionFormData = new PermissionForm();
        permissionFormData.setParentId(adminCatalog.getId());
        permissionFormData.setName(DEFAULT_CATALOG_NAME);
        permissionFormData.setKind(PermissionKindEnum.CATALOG.getValue());
        permissionFormData.setRoutePath("center");
        permissionFormData.setComponent("Layout");
        permissionFormData.setVisible(1);
        permissionFormData.setSortNumber(5D);
        permissionFormData.setIcon("el-icon-EditPen");
        // The add result is not checked; the re-read and Assert below report a failed creation.
        permissionService.add(permissionFormData);
        Permission createdCatalog = permissionService.getOne(catalogQuery);
        Assert.notNull(createdCatalog, "默认目录创建失败");
        return createdCatalog;
    }

    /**
     * 获取表单权限
     */
    @Override
    public FormPermissionVO getFormPermission(String formId) {
        FormDefinition form = this.getById(formId);
        // Null is returned when the form is unknown or unlinked, and also when the linked
        // permission no longer exists.
        if (form == null || form.getPermissionId() == null) {
            return null;
        }
        Permission permission = permissionService.getById(form.getPermissionId());
        if (permission == null) {
            return null;
        }
        FormPermissionVO permissionVO = new FormPermissionVO();
        permissionVO.setPermissionId(permission.getId());
        permissionVO.setPermissionName(permission.getName());
        permissionVO.setParentId(permission.getParentId());
        // 查询已分配角色
        List<RolePermission> rolePermissions = rolePermissionService.list(
                new LambdaQueryWrapper<RolePermission>().eq(RolePermission::getPermissionId, permission.getId()));
        // Role ids are de-duplicated in case a role is linked to the permission more than once.
        permissionVO.setRoleIds(rolePermissions.stream().map(RolePermission::getRoleId).distinct().toList());
        return permissionVO;
    }

    /**
     * 为指定权限重新分配角色，并为这些角色授予其上级目录权限
     */
    private void assignPermissionToRoles(String permissionId, List<String> roleIds) {
        // 清除该权限与角色的关联
        rolePermissionService.remove(new LambdaQueryWrapper<RolePermission>()
                .eq(RolePermission::getPermissionId, permissionId)
        );
        // Links for the menu permission are cleared first, even when roleIds is empty, which
        // leaves no role on the menu; ancestor catalog grants are not removed here.
        if (CollectionUtil.isEmpty(roleIds)) {
            return;
        }
        // 按树路径逐级授权上级权限
        Permission permission = permissionService.getById(permissionId);
        // Ancestor ids come from the comma-separated tree path with blanks and the root 0 dropped,
        // e.g. path "0,12,34" for permission 56 grants {56, 12, 34}.
        Set<String> permissionIdsToGrant = new HashSet<>();
        permissionIdsToGrant.add(permissionId);
        if (StrUtil.isNotBlank(permission.getTreePath())) {
            Arrays.stream(permission.getTreePath().split(","))
                    .map(String::trim)
                    .filter(CharSequenceUtil::isNotBlank)
                    .filter(id -> !"0".equals(id))
                    .forEach(permissionIdsToGrant::add);
        }
        // 避免重复插入
        List<RolePermission> existing = rolePermissionService.list(new LambdaQueryWrapper<RolePermission>()
                .in(RolePermission::getRoleId, roleIds)
                .in(RolePermission::getPermissionId, permissionIdsToGrant)
        );
        // Existing links are keyed as roleId:permissionId; for roles [r1, r1, r2] with r1:12
        // present, the stream inserts r1:56, r1:34, r2:56, r2:12 and r2:34, skipping the repeated
        // r1.
        Set<String> existingKeys = existing.stream()
                .map(rolePermission -> rolePermission.getRoleId() + ":" + rolePermission.getPermissionId())
                .collect(Collectors.toSet());
        List<RolePermission> toInsert = roleIds.stream()
                .distinct()
                .flatMap(roleId -> permissionIdsToGrant.stream()
                        .filter(grantPermissionId -> !existingKeys.contains(roleId + ":" + grantPermissionId))
                        .map(grantPermissionId -> new RolePermission(roleId, grantPermissionId)))
                .toList();
        if (CollectionUtil.isNotEmpty(toInsert)) {
            rolePermissionService.saveBatch(toInsert);
        }
    }

    /**
     * 列出已发布的流程表单，返回表单标识与表单名称选项
     */
    @Override
    public List<Option<String>> listWorkflowFormOptions() {
        // Only the key and name columns are read, which is all an option needs, ordered oldest
        // first by creation time.
        return this.list(new LambdaQueryWrapper<FormDefinition>()
                        .eq(FormDefinition::getCategory, FormCategoryEnum.WORKFLOW.getValue())
                        .eq(FormDefinition::getStatus, FormStatusEnum.PUBLISHED.getValue())
                        .select(FormDefinition::getFormKey, FormDefinition::getFormName)
                        .orderByAsc(FormDefinition::getCreateAt))
                .stream()
                .map(form -> new Option<String>(form.getFormKey(), form.getFormName()))
                .toList();
    }

    /**
     * AI生成表单规则
     */
    @Override
    public String aiGenerateRule(String description) {
        // The system prompt is loaded from form/system.md and the description is sent after a
        // fixed label; the returned JSON list is serialized back to a string and whatever
        // validateRule returns is passed to the caller.
        List<Map<String, Object>> rules = aiChatService.chatJsonList(
                promptLoader.get(SYSTEM_PROMPT_PATH),
                "需求描述：\n" + description
        );
        return FormRuleValidator.validateRule(JSONUtil.toJsonStr(rules));
    }

}
