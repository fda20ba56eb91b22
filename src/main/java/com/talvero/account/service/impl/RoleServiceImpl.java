/*
 * Role administration on MyBatis-Plus. It covers paged and option lists that hide the ROOT role
 * from non-root callers, creating and updating roles with duplicate and revision checks, toggling
 * status, batch deletion, and replacing a role's permissions. Each mutating method starts with
 * writes.acquire() inside a transaction, then checkMutable refuses any role whose code is ROOT.
 * Updates that change a role's data scope, custom organization set, code or enable flag revoke the
 * sessions of every user holding it. Permission edits round-trip a SHA-256 fingerprint:
 * getRolePermissions issues it and assignPermissionsToRole requires it back unchanged.
 */
package com.talvero.account.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.converter.RoleConverter;
import com.talvero.account.mapper.PermissionMapper;
import com.talvero.account.mapper.RoleMapper;
import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.RoleOrg;
import com.talvero.account.model.entity.RolePermission;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.query.RoleQuery;
import com.talvero.account.model.vo.RolePageVO;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.RoleOrgService;
import com.talvero.account.service.RolePermissionService;
import com.talvero.account.service.RoleService;
import com.talvero.account.service.UserRoleService;
import com.talvero.common.enums.DataScopeEnum;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.security.model.RoleDataScope;
import com.talvero.common.security.session.SessionService;
import com.talvero.common.security.util.SecurityUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色业务实现类
 */
@Service
@RequiredArgsConstructor
public class RoleServiceImpl extends ServiceImpl<RoleMapper, Role> implements RoleService {

    private final RolePermissionService rolePermissionService;
    private final RoleOrgService roleOrgService;
    private final UserRoleService userRoleService;
    private final SessionService sessionService;
    private final RoleConverter roleConverter;
    /**
     * Acquired first in every mutating method and in getRolePermissions, before any row is read.
     */
    private final AccountWriteLock writes;
    /**
     * Used only to confirm that requested permission IDs exist and are enabled.
     */
    private final PermissionMapper permissions;

    /**
     * 角色分页列表
     *
     * @param queryParams 查询参数
     * @return 角色分页列表
     */
    @Override
    public IPage<RolePageVO> getRolePage(RoleQuery queryParams) {
        int pageNum = queryParams.getPageNum();
        int pageSize = queryParams.getPageSize();
        // A blank keyword skips the name/code filter entirely; otherwise a role matches on a
        // substring of either column.
        String keywords = queryParams.getKeywords();

        // 查询数据
        Page<Role> rolePage = this.page(
                new Page<>(pageNum, pageSize),
                new LambdaQueryWrapper<Role>()
                        .and(StrUtil.isNotBlank(keywords),
                                wrapper -> wrapper.like(Role::getName, keywords).or()
                                        .like(Role::getCode, keywords)
                        )
                        .ne(!SecurityUtils.isRoot(), Role::getCode, "ROOT")
                        .orderByAsc(Role::getSortNumber)
                        .orderByDesc(Role::getCreateAt, Role::getUpdateAt, Role::getId)
        );
        return roleConverter.toPageVo(rolePage);
    }

    /**
     * Lists only enabled roles and loads just the four columns RolePageVO.Item needs; sorting by
     * sortNumber then id keeps paging stable when sort numbers tie.
     */
    @Override
    public IPage<RolePageVO.Item> getOptions(RoleQuery query) {
        Page<Role> page = page(new Page<>(query.getPageNum(), query.getPageSize()), new LambdaQueryWrapper<Role>()
                .eq(Role::getIsEnable, true)
                .and(StrUtil.isNotBlank(query.getKeywords()), condition -> condition.like(Role::getCode, query.getKeywords()).or().like(Role::getName, query.getKeywords()))
                .ne(!SecurityUtils.isRoot(), Role::getCode, "ROOT")
                .select(Role::getId, Role::getCode, Role::getName, Role::getIsEnable)
                .orderByAsc(Role::getSortNumber, Role::getId));
        return page.convert(RolePageVO.Item::from);
    }

    /**
     * byCode picks whether values are matched against the code or the ID column; the result
     * follows sortNumber order, not input order, and values with no match are simply absent.
     */
    @Override
    public List<RolePageVO.Item> getSelectedOptions(List<String> values, boolean byCode) {
        // An empty input returns at once without a query.
        if (values.isEmpty()) {
            return List.of();
        }
        var rows = list(new LambdaQueryWrapper<Role>()
                .in(byCode ? Role::getCode : Role::getId, values)
                .ne(!SecurityUtils.isRoot(), Role::getCode, "ROOT")
                .select(Role::getId, Role::getCode, Role::getName, Role::getIsEnable)
                .orderByAsc(Role::getSortNumber, Role::getId));
        return rows.stream().map(RolePageVO.Item::from).toList();
    }

    /**
     * 保存角色
     *
     * @param roleForm 角色表单对象
     * @return 是否保存成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveRole(RoleForm roleForm) {
        writes.acquire();
        // Clearing the ID forces persistRole onto the insert path even if the client sent one.
        roleForm.setId(null);
        return persistRole(roleForm);
    }

    /**
     * 更新角色
     *
     * @param roleId   角色ID
     * @param roleForm 角色表单对象
     * @return 是否修改成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateRole(String roleId, RoleForm roleForm) {
        writes.acquire();
        Assert.notNull(roleId, "角色ID不能为空");
        // The path ID always overrides any ID carried in the form.
        roleForm.setId(roleId);
        return persistRole(roleForm);
    }

    /**
     * A null ID means insert, otherwise update; for updates the old row is loaded, ROOT is
     * refused, the form's revision is checked, and the old organization IDs are captured only when
     * the old scope was CUSTOM, for the change test further down.
     */
    private boolean persistRole(RoleForm roleForm) {
        String roleId = roleForm.getId();
        Role oldRole = null;
        List<String> oldOrgIds = null;
        if (roleId != null) {
            oldRole = getById(roleId);
            Assert.isTrue(oldRole != null, "角色不存在");
            checkMutable(oldRole);
            oldRole.checkRevision(roleForm.getRevision());
            if (DataScopeEnum.CUSTOM.getValue().equals(oldRole.getDataScope())) {
                oldOrgIds = roleOrgService.getOrgIdsByRoleId(roleId);
            }
        }
        String roleCode = roleForm.getCode();
        // The comparison ignores case, so "root" or "Root" is also rejected.
        Assert.isTrue(!"ROOT".equalsIgnoreCase(roleCode), "超级管理员角色编码为系统保留");

        // 角色编码和角色名称是否存在
        long count = this.count(new LambdaQueryWrapper<Role>()
                .ne(roleId != null, Role::getId, roleId)
                .and(wrapper -> wrapper.eq(Role::getCode, roleCode).or().eq(Role::getName, roleForm.getName()))
        );
        // The count includes any other role sharing either the code or the name, so a unique code
        // with an existing name still fails; on update the role's own row is excluded.
        Assert.isTrue(count == 0, "角色名称或角色编码已存在，请修改后重试！");

        Role role = roleConverter.toEntity(roleForm);
        if (roleId == null) {
            // New roles start at revision 0, the base that later revision checks compare against.
            role.setRevision(0L);
        }
        boolean result = roleId == null ? this.save(role) : this.updateById(role);
        // A false result on update means no row was written, which is reported as a
        // concurrent-modification conflict; a false insert is just returned.
        if (!result && roleId != null) {
            throw new ConflictException();
        }
        if (result) {
            String savedRoleId = role.getId();
            // 自定义数据权限则保存机构列表
            if (DataScopeEnum.CUSTOM.getValue().equals(roleForm.getDataScope())) {
                // savedRoleId is the ID assigned by save on insert, so organization rows link to
                // the new role.
                roleOrgService.saveRoleOrgs(savedRoleId, roleForm.getOrgIds());
            } else {
                // Any non-custom scope clears leftover organization rows from a previous CUSTOM
                // setting.
                roleOrgService.deleteByRoleId(savedRoleId);
            }
            if (oldRole != null) {
                // Session revocation applies only to updates; new roles have no users yet.
                boolean dataScopeChanged = !ObjectUtil.equals(oldRole.getDataScope(), roleForm.getDataScope());
                boolean customOrgChanged = false;
                if (!dataScopeChanged && DataScopeEnum.CUSTOM.getValue().equals(roleForm.getDataScope())) {
                    List<String> newOrgIds = roleForm.getOrgIds() != null ? roleForm.getOrgIds() : List.of();
                    List<String> oldIds = oldOrgIds != null ? oldOrgIds : List.of();
                    // Compared as sets, with null treated as empty: old [A,B] against new [B,A] is
                    // unchanged, while against [A,C] it counts as changed.
                    customOrgChanged = !new HashSet<>(oldIds).equals(new HashSet<>(newOrgIds));
                }
                boolean identityChanged = !Objects.equals(oldRole.getCode(), role.getCode())
                        || !Objects.equals(oldRole.getIsEnable(), role.getIsEnable());
                if (dataScopeChanged || customOrgChanged || identityChanged) {
                    List<String> userIds = userRoleService.listUserIdsByRoleId(savedRoleId);
                    if (CollectionUtil.isNotEmpty(userIds)) {
                        // Each holder's sessions are revoked so the changed role data no longer
                        // applies to sessions opened before it.
                        userIds.forEach(sessionService::revokeUserSessions);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取角色表单数据
     *
     * @param roleId 角色ID
     * @return 角色表单数据
     */
    @Override
    public RoleForm getRoleForm(String roleId) {
        Role entity = this.getById(roleId);
        Assert.notNull(entity, "角色不存在");
        // Non-root callers may not read the ROOT role, whatever its case.
        Assert.isTrue(SecurityUtils.isRoot() || !"ROOT".equalsIgnoreCase(entity.getCode()), "无权访问超级管理员角色");
        RoleForm roleForm = roleConverter.toForm(entity);

        // 如果角色的数据权限是自定义数据权限，则查询角色拥有的机构ID列表并赋值给表单的orgIds属性
        if (roleForm != null) {
            // Organization IDs are loaded only for CUSTOM scope; other scopes return the form
            // without them.
            if (DataScopeEnum.CUSTOM.getValue().equals(roleForm.getDataScope())) {
                List<String> orgIds = roleOrgService.getOrgIdsByRoleId(roleId);
                roleForm.setOrgIds(orgIds);
            }
        }
        return roleForm;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateRoleStatus(String roleId, Boolean isEnable) {
        writes.acquire();
        Role role = getById(roleId);
        if (role == null) {
            throw new BusinessException("角色不存在");
        }
        checkMutable(role);
        // Setting the current value again returns true without writing or revoking sessions.
        if (Objects.equals(role.getIsEnable(), isEnable)) {
            return true;
        }
        role.setIsEnable(isEnable);
        boolean result = this.updateById(role);
        if (result) {
            // Any real enable/disable change revokes sessions for all users of the role.
            userRoleService.listUserIdsByRoleId(roleId).forEach(sessionService::revokeUserSessions);
        }
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRoles(String ids) {
        writes.acquire();
        Assert.isTrue(StrUtil.isNotBlank(ids), "删除的角色ID不能为空");
        // Splits on commas and removes duplicates, so "a,a,b" becomes [a,b]; the 1000 limit and
        // the existence check use this deduplicated list.
        var roleIds = Arrays.stream(ids.split(",")).distinct().toList();
        if (roleIds.size() > 1000) {
            throw new BusinessException("每批最多删除 1000 个角色");
        }
        var roles = listByIds(roleIds);
        // If any ID has no row, the whole batch fails before anything is removed.
        Assert.isTrue(roles.size() == roleIds.size(), "角色不存在");
        for (var role : roles) {
            this.checkMutable(role);
        }
        // The batch is refused if any of the roles still has users.
        Assert.isFalse(userRoleService.hasAssignedUsers(roleIds), "角色已分配用户，请先解除关联后删除");
        for (var roleId : roleIds) {
            // Permission and organization links are removed per role before the role rows
            // themselves.
            rolePermissionService.remove(new LambdaQueryWrapper<RolePermission>().eq(RolePermission::getRoleId, roleId));
            roleOrgService.remove(new LambdaQueryWrapper<RoleOrg>().eq(RoleOrg::getRoleId, roleId));
        }
        Assert.isTrue(removeByIds(roleIds), "角色删除失败");
    }

    /**
     * 获取角色的权限
     *
     * @param roleId 角色ID
     * @return 权限版本号及权限ID列表
     */
    @Override
    @Transactional
    public RoleForm.Permissions getRolePermissions(String roleId) {
        // Permission IDs are deduplicated and sorted so the fingerprint does not depend on storage
        // order.
        writes.acquire();
        var role = getById(roleId);
        if (role == null) {
            throw new BusinessException("角色不存在");
        }
        var ids = rolePermissionService.listPermissionIdsByRoleId(roleId).stream().distinct().sorted().toList();
        return new RoleForm.Permissions(permissionRevision(role, ids), ids);
    }

    /**
     * 给角色分配权限
     *
     * @param roleId 角色ID
     * @param form   权限版本号及权限ID列表
     */
    @Override
    @Transactional
    public void assignPermissionsToRole(String roleId, RoleForm.Permissions form) {
        writes.acquire();
        var permissionIds = form.permissionIds();
        // A null list, more than 1000 entries or any blank ID is rejected before touching the
        // database.
        if (permissionIds == null || permissionIds.size() > 1000 || permissionIds.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new BusinessException("权限列表无效，最多 1000 项");
        }
        var selected = permissionIds.stream().distinct().sorted().toList();
        if (!selected.isEmpty()) {
            var found = permissions.selectCount(new LambdaQueryWrapper<Permission>()
                    .in(Permission::getId, selected)
                    .eq(Permission::getIsEnable, true));
            // Because selected is deduplicated and only enabled matches are counted, equality
            // means every ID exists and is enabled.
            if (found != selected.size()) {
                throw new BusinessException("权限不存在或已停用");
            }
        }
        var role = getById(roleId);
        if (role == null) {
            throw new BusinessException("角色不存在");
        }
        checkMutable(role);
        var current = rolePermissionService.listPermissionIdsByRoleId(roleId).stream().distinct().sorted().toList();
        // The fingerprint must match the one computed from the current revision and stored IDs,
        // and the role row write must succeed; either failing is treated as a conflict.
        if (!permissionRevision(role, current).equals(form.revision()) || !updateById(role)) {
            throw new ConflictException();
        }
        // Permissions are replaced, not merged: all existing links are deleted, and an empty
        // selection leaves the role with none.
        rolePermissionService.remove(new LambdaQueryWrapper<RolePermission>().eq(RolePermission::getRoleId, roleId));
        if (!selected.isEmpty()) {
            var rolePermissions = selected.stream()
                    .map(permissionId -> new RolePermission(roleId, permissionId))
                    .toList();
            rolePermissionService.saveBatch(rolePermissions);
        }
    }

    private void checkMutable(Role role) {
        Assert.isTrue(!"ROOT".equalsIgnoreCase(role.getCode()), "超级管理员角色不允许修改或删除");
    }

    /**
     * For revision 3 and IDs [p1,p2] this hashes "3:p1,p2"; an empty list hashes "3:", so a change
     * to the revision or to the ID set changes the result.
     */
    private String permissionRevision(Role role, List<String> ids) {
        return DigestUtil.sha256Hex(role.getRevision() + ":" + String.join(",", ids));
    }

    /**
     * 获取角色自定义权限的机构ID列表
     *
     * @param roleId 角色ID
     * @return 机构ID列表
     */
    @Override
    public List<String> getRoleOrgIds(String roleId) {
        // Returns whatever organization rows exist for the ID, regardless of the role's current
        // data scope.
        return roleOrgService.getOrgIdsByRoleId(roleId);
    }

    /**
     * 查询指定角色代码对应的角色数据权限列表
     *
     * @param roleCodes 角色代码集合
     * @return 角色数据权限集合
     */
    @Override
    public List<RoleDataScope> getRoleDataScopes(Set<String> roleCodes) {
        // A null or empty set returns an empty list without calling the mapper.
        if (CollectionUtil.isEmpty(roleCodes)) {
            return List.of();
        }
        return this.baseMapper.getRoleDataScopeList(roleCodes);
    }
}
