/*
 * Role-permission link mapper with three queries: permission ids for one role, permission strings
 * for a set of role codes, and a yes/no check that given roles reach a given menu id.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.RolePermission;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 角色菜单关联Mapper类
 *
 */
@Mapper
public interface RolePermissionMapper extends BaseMapper<RolePermission> {

    /**
     * Has no Param name, so the id reaches the mapped statement as its only parameter.
     */
    List<String> listPermissionIdsByRoleId(String roleId);

    /**
     * 获取角色权限
     *
     * @param roleCodes 角色编码集合
     */
    Set<String> getRolePerms(@Param("roleCodes") Set<String> roleCodes);

    /**
     * 判断角色是否有权限访问指定菜单（菜单）
     *
     * @param roleCodes 角色编码集合
     * @param id     资源ID
     */
    boolean canAccessMenu(@Param("roleCodes") Set<String> roleCodes, @Param("id") String id);
}
