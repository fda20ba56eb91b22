package com.talvero.account.service;

import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.dto.PermissionCreateDTO;
import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.form.PermissionAiFillForm;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.model.query.PermissionQuery;
import com.talvero.account.model.vo.PermissionAiVO;
import com.talvero.account.model.vo.PermissionVO;
import com.talvero.account.model.vo.RouteVO;
import com.talvero.common.model.Option;

import java.util.List;

/**
 * Declares permission and menu operations on the MyBatis-Plus IService base: filtered listing,
 * options for given values, add, update, delete and form loading, and visibility switching. It
 * also covers building the route list, creating entries under a parent menu for code generation,
 * and turning an AI fill form into a PermissionAiVO suggestion.
 */
public interface PermissionService extends IService<Permission> {

	List<PermissionVO> getList(PermissionQuery query);

	List<Option<String>> getOptions(List<String> values);

	boolean add(PermissionForm form);

	boolean update(String id, PermissionForm form);

	List<RouteVO> getRoutes();

	boolean updateVisible(String id, Integer visible);

	PermissionForm getForm(String id);

	boolean delete(String id);

	void addForCodegen(String parentMenuId, PermissionCreateDTO dto);

	PermissionAiVO aiFill(PermissionAiFillForm dto);
}
