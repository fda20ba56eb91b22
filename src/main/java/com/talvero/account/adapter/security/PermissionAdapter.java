/*
 * Gives the shared security module access to role permissions by implementing PermissionPort and
 * handing role codes straight to RolePermissionService.
 */
package com.talvero.account.adapter.security;

import com.talvero.account.service.RolePermissionService;
import com.talvero.common.security.port.PermissionPort;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 角色权限适配器
 */
@Component
@RequiredArgsConstructor
public class PermissionAdapter implements PermissionPort {

    private final RolePermissionService rolePermissionService;

    @Override
    public Set<String> getRolePerms(Set<String> roleCodes) {
        // Delegates as is, so the handling of an empty or null role set is whatever the service
        // does.
        return rolePermissionService.getRolePermsByRoleCodes(roleCodes);
    }

}
