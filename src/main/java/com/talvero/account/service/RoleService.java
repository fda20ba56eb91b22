package com.talvero.account.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.query.RoleQuery;
import com.talvero.account.model.vo.RolePageVO;
import com.talvero.common.security.model.RoleDataScope;

import java.util.List;
import java.util.Set;

/**
 * Declares role management on the MyBatis-Plus IService base: paged listing and paged options, and
 * options for selected values matched by id or by code. It also covers save, update, status
 * change, delete and form loading, reading and assigning permissions, a role's organization ids,
 * and data scopes for a set of role codes.
 */
public interface RoleService extends IService<Role> {

	IPage<RolePageVO> getRolePage(RoleQuery queryParams);

	IPage<RolePageVO.Item> getOptions(RoleQuery query);

	List<RolePageVO.Item> getSelectedOptions(List<String> values, boolean byCode);

	boolean saveRole(RoleForm roleForm);

	boolean updateRole(String id, RoleForm roleForm);

	RoleForm getRoleForm(String id);

	boolean updateRoleStatus(String id, Boolean status);

	void deleteRoles(String ids);

	RoleForm.Permissions getRolePermissions(String roleId);

	void assignPermissionsToRole(String roleId, RoleForm.Permissions permissions);

	List<String> getRoleOrgIds(String roleId);

	List<RoleDataScope> getRoleDataScopes(Set<String> roleCodes);
}
