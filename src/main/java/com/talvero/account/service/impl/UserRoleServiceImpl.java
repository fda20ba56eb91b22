/*
 * Maintains user-to-role links and the access checks around them. checkUserAccess and
 * checkRootUsers combine mapper counts with the caller's SecurityUtils state to stop non-root
 * callers from touching root users or users outside their data scope. replaceUserRoles validates
 * the requested role set, then diffs it against the stored one and inserts or deletes only the
 * difference inside one transaction.
 */
package com.talvero.account.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.mapper.RoleMapper;
import com.talvero.account.mapper.UserRoleMapper;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.UserRole;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.UserRoleService;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.util.SecurityUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户角色关联服务实现。
 */
@Service
@RequiredArgsConstructor
public class UserRoleServiceImpl
        extends ServiceImpl<UserRoleMapper, UserRole>
        implements UserRoleService {

    private final AccountWriteLock writes;
    private final RoleMapper roleMapper;

    @Override
    public void checkUserAccess(List<String> userIds) {
        // The root-user check runs first, even with no logged-in user; the scope check is then
        // skipped for anonymous calls, root callers and an empty list.
        checkRootUsers(userIds);
        if (SecurityUtils.getUserId() == null || SecurityUtils.isRoot() || userIds.isEmpty()) return;
        // Duplicates are collapsed before comparing: [u1, u1, u2] expects a count of 2, and any
        // shortfall means some user is out of scope.
        if (baseMapper.countAccessibleUsers(userIds) != userIds.stream().distinct().count()) {
            throw new AccessDeniedException("用户不在当前数据权限范围内");
        }
    }

    private void checkRootUsers(List<String> userIds) {
        if (!SecurityUtils.isRoot() && !userIds.isEmpty() && baseMapper.countRootUsers(userIds) > 0) {
            throw new BusinessException("无权修改超级管理员账号");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean replaceUserRoles(String userId, List<String> roleIds) {
        writes.acquire();
        Objects.requireNonNull(userId, "userId");
        checkRootUsers(List.of(userId));
        Set<String> existing = new HashSet<>(list(new LambdaQueryWrapper<UserRole>()
                        .select(UserRole::getRoleId)
                        .eq(UserRole::getUserId, userId))
                .stream().map(UserRole::getRoleId).toList());
        // A null roleIds means removing every role; duplicates are merged first, so the 100-item
        // limit counts distinct ids.
        Set<String> requested = roleIds == null ? Set.of() : new HashSet<>(roleIds);
        if (requested.size() > 100 || requested.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new BusinessException("角色列表无效，最多 100 项");
        }
        if (!requested.isEmpty()) {
            List<Role> roles = roleMapper.selectList(new LambdaQueryWrapper<Role>()
                    .in(BaseEntity::getId, requested));
            // Because requested holds distinct ids, a size mismatch means some requested id
            // matched no role.
            if (roles.size() != requested.size() || roles.stream().anyMatch(role -> !Boolean.TRUE.equals(role.getIsEnable()))) {
                throw new BusinessException("角色不存在或已停用");
            }
            if (!SecurityUtils.isRoot() && roles.stream().anyMatch(role -> "ROOT".equalsIgnoreCase(role.getCode()))) {
                throw new BusinessException("无权分配超级管理员角色");
            }
        }
        // Unchanged sets return false with no writes. Otherwise, existing {A, B} and requested {B,
        // C} give added {C} and removed {A}, and role B's row is left alone.
        if (existing.equals(requested)) return false;
        Set<String> added = new HashSet<>(requested);
        added.removeAll(existing);
        Set<String> removed = new HashSet<>(existing);
        removed.removeAll(requested);
        if (!added.isEmpty()) {
            baseMapper.insert(added.stream().map(roleId -> new UserRole(userId, roleId)).toList());
        }
        if (!removed.isEmpty()) {
            remove(new LambdaQueryWrapper<UserRole>()
                    .eq(UserRole::getUserId, userId)
                    .in(UserRole::getRoleId, removed));
        }
        return true;
    }

    @Override
    public boolean hasAssignedUsers(List<String> roleIds) {
        return baseMapper.hasAssignedUsers(roleIds);
    }

    @Override
    public List<String> listUserIdsByRoleId(String roleId) {
        // A null role id short-circuits to an empty list without querying.
        return roleId == null ? List.of() : baseMapper.listUserIdsByRoleId(roleId);
    }
}
