package com.talvero.account.service;

import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.entity.RolePermission;

import java.util.List;
import java.util.Set;

/**
 * Declares reads of role-to-permission links: permission ids for one role, and a permission set
 * for several role codes.
 */
public interface RolePermissionService extends IService<RolePermission> {

	List<String> listPermissionIdsByRoleId(String roleId);

	Set<String> getRolePermsByRoleCodes(Set<String> roleCodes);
}
