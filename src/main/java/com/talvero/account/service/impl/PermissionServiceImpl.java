/*
 * Manages the menu tree stored in account_permission, where directories, menus, links and buttons
 * share one table linked by parentId. Reads load a flat list ordered by sortNumber then id and
 * drop rows of disabled features through included. tree then nests each row under its parent and
 * converts it to the caller's node type. Writes compute a node's path from its parent with
 * treePath, rewrite descendants' paths when a node moves, and create standard CRUD buttons through
 * addButtons. Route parameters travel as KeyValue lists and are stored as JSON text.
 */
package com.talvero.account.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.converter.PermissionConverter;
import com.talvero.account.enums.PermissionKindEnum;
import com.talvero.account.mapper.PermissionMapper;
import com.talvero.account.model.dto.PermissionCreateDTO;
import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.entity.RolePermission;
import com.talvero.account.model.form.PermissionAiFillForm;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.model.query.PermissionQuery;
import com.talvero.account.model.vo.PermissionAiVO;
import com.talvero.account.model.vo.PermissionVO;
import com.talvero.account.model.vo.RouteVO;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.PermissionService;
import com.talvero.account.service.RolePermissionService;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.config.FeatureProperties;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.model.KeyValue;
import com.talvero.common.model.Option;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.support.ai.AiChatService;
import com.talvero.common.support.ai.PromptLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Menu and permission service. Every write calls writes.acquire() first, like the other account
 * services, and keeps treePath as the comma-separated ancestor ids starting with "0".
 */
@Service
@RequiredArgsConstructor
public class PermissionServiceImpl
        extends ServiceImpl<PermissionMapper, Permission>
        implements PermissionService {

    /**
     * The prompt file that promptLoader loads as the system prompt for aiFill.
     */
    private static final String AI_PROMPT_PATH = "permission/system.md";

    /**
     * The read methods, such as getList, getOptions, getRoutes and getForm, run without it.
     */
    private final AccountWriteLock writes;
    private final PermissionConverter permissionConverter;
    private final RolePermissionService rolePermissionService;
    private final FeatureProperties features;
    private final AiChatService aiChatService;
    private final PromptLoader promptLoader;
    /**
     * Turns route params into the params column's JSON text and back again.
     */
    private final JsonMapper json;

    @Override
    public List<PermissionVO> getList(PermissionQuery query) {
        // The keyword and enable filters apply only when given. Sorting by sortNumber then id
        // fixes the sibling order in the built tree.
        List<Permission> permissions = this.list(new LambdaQueryWrapper<Permission>()
                .like(StrUtil.isNotBlank(query.getKeywords()), Permission::getName, query.getKeywords())
                .eq(query.getIsEnable() != null, BaseEntity::getIsEnable, query.getIsEnable())
                .orderByAsc(BaseEntity::getSortNumber, BaseEntity::getId))
                .stream().filter(this::included).toList();
        // As in the org tree, a row whose parent is not in the result becomes a root.
        return tree(permissions, permissionConverter::toVo, PermissionVO::setChildren);
    }

    /**
     * Option tree of the enabled menus; a non-empty values list keeps only those kinds
     * (the {@link PermissionKindEnum} values), for example C and M for a parent picker.
     */
    @Override
    public List<Option<String>> getOptions(List<String> values) {
        // Only the columns used later are loaded: id, parentId and name for the options and the
        // tree, and code and component for the feature filter.
        List<Permission> permissions = this.list(new LambdaQueryWrapper<Permission>()
                .eq(BaseEntity::getIsEnable, Boolean.TRUE)
                .in(CollectionUtil.isNotEmpty(values), Permission::getKind, values)
                .select(BaseEntity::getId, Permission::getParentId, Permission::getName,
                        Permission::getCode, Permission::getComponent)
                .orderByAsc(BaseEntity::getSortNumber, BaseEntity::getId))
                .stream().filter(this::included).toList();
        // Each option is built from the id and the name; leaf options keep null children, unlike
        // the empty lists of the other trees.
        return tree(permissions, permission -> new Option<>(permission.getId(), permission.getName()),
                (option, children) -> option.setChildren(children.isEmpty() ? null : children));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean add(PermissionForm form) {
        writes.acquire();
        Permission entity = permissionConverter.toEntity(form);
        // Any id sent in the form is discarded so the insert does not take it. Revision starts at
        // 0, and a new menu is always enabled whatever the form says.
        entity.setId(null);
        entity.setRevision(0L);
        entity.setIsEnable(Boolean.TRUE);
        // Throws an assertion error before the insert if the parent id names no row.
        entity.setTreePath(treePath(form.getParentId()));
        entity.setParams(toJson(form.getParams()));
        boolean result = this.save(entity);
        // Buttons are generated only after a successful insert, for MENU-kind rows with
        // generateCrudButtons set and a non-blank prefix; addButtons uses the id that save filled
        // into entity.
        if (result && Boolean.TRUE.equals(form.getGenerateCrudButtons())
                && PermissionKindEnum.MENU.getValue().equals(form.getKind())
                && StrUtil.isNotBlank(form.getButtonPermPrefix())) {
            addButtons(entity, form.getButtonPermPrefix());
        }
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean update(String id, PermissionForm form) {
        writes.acquire();
        // A missing row and a stale revision are both rejected before anything is written.
        Permission existing = this.getById(id);
        Assert.notNull(existing, "菜单不存在");
        existing.checkRevision(form.getRevision());
        Assert.isFalse(Objects.equals(id, form.getParentId()), "上级菜单不能为自己");
        String treePath = treePath(form.getParentId());
        // Refuses to move a node under its own descendant. For example, moving 9 under 12, whose
        // parent path is "0,5,9", gives the path "0,5,9,12", which contains 9.
        Assert.isFalse(Arrays.asList(treePath.split(",")).contains(id), "上级菜单不能为当前子菜单");

        Permission entity = permissionConverter.toEntity(form);
        entity.setId(id);
        entity.setTreePath(treePath);
        entity.setParams(toJson(form.getParams()));
        // If updateById reports no row updated, this throws ConflictException, and rollbackFor
        // rolls the whole transaction back.
        if (!this.updateById(entity)) {
            throw new ConflictException();
        }
        // Descendant paths are rewritten only when this node's own path changed, in one statement
        // that matches every row listing id in its tree_path.
        if (!Objects.equals(existing.getTreePath(), treePath)) {
            // Same prefix rewrite as the org tree: "0,5,9,12" under a move of 9 to "0,7" gives "0,7,9,12".
            String oldPrefix = existing.getTreePath() + "," + id;
            // Each moved descendant's revision goes up by one, so an edit form read before the
            // move no longer carries the current revision.
            this.update(new LambdaUpdateWrapper<Permission>()
                    .apply("FIND_IN_SET({0}, tree_path)", id)
                    .setSql("revision = revision + 1")
                    .setSql("tree_path = CONCAT({0}, SUBSTRING(tree_path, {1}))",
                            treePath + "," + id, oldPrefix.length() + 1));
        }
        // Returns true once the node is updated, whether or not any descendants needed rewriting.
        return true;
    }

    @Override
    public List<RouteVO> getRoutes() {
        // The root user sees every enabled row. Other users get the rows the mapper returns for
        // their role codes, and a user with no roles gets an empty list without any query being
        // run.
        List<Permission> permissions = SecurityUtils.isRoot()
                ? this.list(new LambdaQueryWrapper<Permission>()
                        .eq(BaseEntity::getIsEnable, Boolean.TRUE)
                        .orderByAsc(BaseEntity::getSortNumber, BaseEntity::getId))
                : SecurityUtils.getRoles().isEmpty() ? List.of()
                : this.baseMapper.getPermissionsByRoleCodes(SecurityUtils.getRoles());
        // Buttons carry permissions only; they are no routes.
        List<Permission> menus = permissions.stream()
                .filter(permission -> !PermissionKindEnum.BUTTON.getValue().equals(permission.getKind()))
                .filter(this::included)
                .toList();
        return tree(menus, this::toRoute, RouteVO::setChildren);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateVisible(String id, Integer visible) {
        writes.acquire();
        // Changes only visibility, with no existence or revision check, and bumps revision;
        // returns false when no row has this id.
        return this.update(new LambdaUpdateWrapper<Permission>()
                .eq(BaseEntity::getId, id)
                .set(Permission::getVisible, visible)
                .setSql("revision = revision + 1"));
    }

    @Override
    public PermissionForm getForm(String id) {
        Permission entity = this.getById(id);
        Assert.notNull(entity, "菜单不存在");
        PermissionForm form = permissionConverter.toForm(entity);
        // Decodes the stored JSON so the form shows the same KeyValue list it was saved from; a
        // blank column gives an empty list.
        form.setParams(fromJson(entity.getParams()));
        return form;
    }

    /**
     * Deletes the menu with its whole subtree. Role links are removed first, since their foreign
     * key has no ON DELETE.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean delete(String id) {
        writes.acquire();
        // Collects the node and all its descendants, because every descendant's tree_path lists
        // this id; deleting 5 also picks up rows with the paths "0,5" and "0,5,9".
        List<String> ids = this.listObjs(new LambdaQueryWrapper<Permission>()
                .select(BaseEntity::getId)
                .eq(BaseEntity::getId, id)
                .or().apply("FIND_IN_SET({0}, tree_path)", id), Object::toString);
        // An unknown id returns false without touching any role links.
        if (ids.isEmpty()) {
            return false;
        }
        rolePermissionService.remove(new LambdaQueryWrapper<RolePermission>()
                .in(RolePermission::getPermissionId, ids));
        return this.removeByIds(ids);
    }

    /**
     * Creates the page menu of a generated module under the parent, with its CRUD buttons. Saving
     * the same settings again finds the menu by its route name and adds only missing buttons.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addForCodegen(String parentMenuId, PermissionCreateDTO dto) {
        writes.acquire();
        // Finds the menu by its route name under this parent, so a second run reuses that menu and
        // leaves its fields as they are.
        Permission menu = this.getOne(new LambdaQueryWrapper<Permission>()
                .eq(Permission::getRouteName, dto.routeName())
                .eq(Permission::getParentId, parentMenuId)
                .last("LIMIT 1"));
        if (menu == null) {
            // The route path is the route name in dash case, so "UserInfo" becomes "user-info",
            // and with module "system" the component becomes "system/user-info/index".
            String path = StrUtil.toSymbolCase(dto.routeName(), '-');
            menu = new Permission();
            menu.setParentId(parentMenuId);
            menu.setName(dto.name());
            menu.setKind(PermissionKindEnum.MENU.getValue());
            menu.setRouteName(dto.routeName());
            menu.setRoutePath(path);
            menu.setComponent(dto.moduleName() + "/" + path + "/index");
            // The menu itself carries the :list permission, the same string the generated query
            // button gets.
            menu.setPerm(dto.permissionPrefix() + ":list");
            menu.setVisible(1);
            menu.setKeepAlive(1);
            menu.setSortNumber(1D);
            menu.setIsEnable(Boolean.TRUE);
            menu.setRevision(0L);
            menu.setTreePath(treePath(parentMenuId));
            this.save(menu);
        }
        // Runs for both a found menu and a new one; for a new menu it relies on save having set
        // the id.
        addButtons(menu, dto.permissionPrefix());
    }

    @Override
    public PermissionAiVO aiFill(PermissionAiFillForm dto) {
        // Siblings show the model the naming style already used under the same parent.
        String siblings = StrUtil.isBlank(dto.getParentId()) ? "" : this.list(new LambdaQueryWrapper<Permission>()
                        .eq(Permission::getParentId, dto.getParentId())
                        .select(Permission::getName, Permission::getRoutePath, Permission::getPerm))
                .stream()
                .map(sibling -> sibling.getName() + " | " + StrUtil.nullToEmpty(sibling.getRoutePath())
                        + " | " + StrUtil.nullToEmpty(sibling.getPerm()))
                .collect(Collectors.joining("\n"));
        // The kind may be missing and then prints as empty text; a blank parent leaves the sibling
        // block empty.
        String userPrompt = "菜单名称：" + dto.getName() + "\n菜单类型：" + StrUtil.nullToEmpty(dto.getKind())
                + "\n同级菜单（名称 | 路径 | 权限标识）：\n" + siblings;
        // Nothing is written to the database here; the parsed PermissionAiVO is returned as it
        // stands.
        return aiChatService.chatEntity(promptLoader.get(AI_PROMPT_PATH), userPrompt, PermissionAiVO.class);
    }

    private void addButtons(Permission menu, String prefix) {
        // The perms already present under the menu, so that a rerun adds only the missing buttons.
        Set<String> existing = this.list(new LambdaQueryWrapper<Permission>()
                        .eq(Permission::getParentId, menu.getId())
                        .select(Permission::getPerm))
                .stream().map(Permission::getPerm).collect(Collectors.toSet());
        String treePath = menu.getTreePath() + "," + menu.getId();
        // Each pair holds a display name and the action that is appended to the prefix.
        String[][] buttons = {{"查询", "list"}, {"新增", "add"}, {"编辑", "update"}, {"删除", "delete"}};
        List<Permission> missing = new ArrayList<>();
        for (int i = 0; i < buttons.length; i++) {
            // With prefix "sys:user" and only "sys:user:list" present, the loop adds add, update
            // and delete with sortNumber 2, 3 and 4, so each button keeps its fixed slot.
            String perm = prefix + ":" + buttons[i][1];
            if (!existing.contains(perm)) {
                Permission button = new Permission();
                button.setParentId(menu.getId());
                button.setName(buttons[i][0]);
                button.setKind(PermissionKindEnum.BUTTON.getValue());
                button.setPerm(perm);
                button.setVisible(1);
                button.setSortNumber((double) i + 1);
                button.setIsEnable(Boolean.TRUE);
                button.setRevision(0L);
                // Buttons sit one level below the menu, so their path is the menu's path followed
                // by the menu's id.
                button.setTreePath(treePath);
                missing.add(button);
            }
        }
        // A single batch insert, skipped when nothing is missing.
        if (!missing.isEmpty()) {
            this.saveBatch(missing);
        }
    }

    /** Example: a parent with path "0,5" and id "9" gives "0,5,9"; the root "0" gives "0". */
    private String treePath(String parentId) {
        // A blank parent id also counts as top level.
        if (StrUtil.isBlank(parentId) || "0".equals(parentId)) {
            return "0";
        }
        Permission parent = this.getById(parentId);
        // An unknown parent id fails here, which stops add, update or addForCodegen before any
        // write.
        Assert.notNull(parent, "上级菜单不存在");
        return parent.getTreePath() + "," + parent.getId();
    }

    /** Menus of a feature that is off are left out. */
    private boolean included(Permission permission) {
        return features.includesPermission(permission.getCode(), permission.getComponent());
    }

    private RouteVO toRoute(Permission permission) {
        RouteVO route = new RouteVO();
        route.setName(permission.getRouteName());
        route.setPath(permission.getRoutePath());
        route.setComponent(permission.getComponent());
        route.setRedirect(permission.getRedirect());
        RouteVO.Meta meta = new RouteVO.Meta();
        meta.setTitle(permission.getName());
        meta.setIcon(permission.getIcon());
        // Null visible counts as shown, and null keepAlive counts as off.
        meta.setHidden(Integer.valueOf(0).equals(permission.getVisible()));
        meta.setKeepAlive(Integer.valueOf(1).equals(permission.getKeepAlive()));
        meta.setExternalUrl(permission.getExternalUrl());
        // A repeated key keeps its last value instead of throwing.
        meta.setParams(fromJson(permission.getParams()).stream()
                .collect(Collectors.toMap(KeyValue::getKey, KeyValue::getValue, (a, b) -> b)));
        route.setMeta(meta);
        return route;
    }

    /**
     * Builds a forest from a flat list. Rows are grouped by parentId, and each row whose parentId
     * is not in the list starts a tree. Grouping keeps list order, so siblings keep the query's
     * sortNumber and id order. groupingBy rejects null keys, so every parentId must be non-null.
     */
    private <T> List<T> tree(List<Permission> permissions, Function<Permission, T> node,
                             BiConsumer<T, List<T>> setChildren) {
        Set<String> ids = permissions.stream().map(BaseEntity::getId).collect(Collectors.toSet());
        Map<String, List<Permission>> children = permissions.stream()
                .collect(Collectors.groupingBy(Permission::getParentId));
        return permissions.stream()
                .filter(permission -> !ids.contains(permission.getParentId()))
                .map(permission -> subtree(permission, children, node, setChildren))
                .toList();
    }

    private <T> T subtree(Permission permission, Map<String, List<Permission>> children,
                          Function<Permission, T> node, BiConsumer<T, List<T>> setChildren) {
        // Converts the row with node, then converts its children recursively; a row without
        // children gets an empty list from getOrDefault.
        T value = node.apply(permission);
        setChildren.accept(value, children.getOrDefault(permission.getId(), List.of()).stream()
                .map(child -> subtree(child, children, node, setChildren))
                .toList());
        return value;
    }

    private String toJson(List<KeyValue> params) {
        // A null or empty list is stored as a null column and not as an empty JSON array.
        return CollectionUtil.isEmpty(params) ? null : json.writeValueAsString(params);
    }

    private List<KeyValue> fromJson(String params) {
        // Blank text reads as an empty list, so callers can stream the result without a null
        // check.
        return StrUtil.isBlank(params) ? List.of() : json.readValue(params, new TypeReference<List<KeyValue>>() { });
    }
}
