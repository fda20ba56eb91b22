/*
 * Decides whether the current user holds a given permission.
 */
package com.talvero.common.security.service;

import com.talvero.common.security.port.PermissionPort;
import com.talvero.common.security.util.SecurityUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 当前用户权限判断；ROOT 拥有全部权限
 */
@Service
@RequiredArgsConstructor
public class AccessService {

    private final PermissionPort permissionPort;

    /**
     * Root short-circuits before any lookup. Otherwise the permission must appear among those
     * granted to the user's roles.
     */
    public boolean hasPerm(String perm) {
        return SecurityUtils.isRoot() || permissionPort.getRolePerms(SecurityUtils.getRoles()).contains(perm);
    }
}
