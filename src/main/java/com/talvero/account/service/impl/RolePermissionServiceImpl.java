/*
 * Reads role permission data through RolePermissionMapper: permission strings for a set of role
 * codes, and permission ids for one role.
 */
package com.talvero.account.service.impl;

import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.mapper.RolePermissionMapper;
import com.talvero.account.model.entity.RolePermission;
import com.talvero.account.service.RolePermissionService;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class RolePermissionServiceImpl extends ServiceImpl<RolePermissionMapper, RolePermission> implements RolePermissionService {
    /**
     * 根据角色编码获取权限标识
     *
     * @param roleCodes 角色编码集合
     * @return 权限标识集合
     */
    @Override
    public Set<String> getRolePermsByRoleCodes(Set<String> roleCodes) {
        // An empty code set returns an empty immutable set without querying.
        return roleCodes.isEmpty() ? Set.of() : baseMapper.getRolePerms(roleCodes);
    }

    @Override
    public List<String> listPermissionIdsByRoleId(String roleId) {
        // Passes the role id to the mapper unchanged, with no null check.
        return baseMapper.listPermissionIdsByRoleId(roleId);
    }
}
