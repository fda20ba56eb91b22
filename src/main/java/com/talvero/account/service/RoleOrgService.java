package com.talvero.account.service;

import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.entity.RoleOrg;

import java.util.List;

/**
 * Declares role-to-organization link handling: organization ids by role id or by role codes, and
 * saving or deleting a role's links.
 */
public interface RoleOrgService extends IService<RoleOrg> {

	List<String> getOrgIdsByRoleId(String roleId);

	List<String> getOrgIdsByRoleCodes(List<String> roleCodes);

	void saveRoleOrgs(String roleId, List<String> orgIds);

	void deleteByRoleId(String roleId);
}
