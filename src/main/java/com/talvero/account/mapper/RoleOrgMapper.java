/*
 * Role-organization link mapper that returns linked organization ids for a single role or for a
 * list of role codes.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.RoleOrg;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 角色组织关联 Mapper 类
 * </p>
 *
 */
@Mapper
public interface RoleOrgMapper extends BaseMapper<RoleOrg> {

    List<String> getOrgIdsByRoleId(@Param("roleId") String roleId);

    /**
     * Keyed by role codes, not by the role id used above.
     */
    List<String> getOrgIdsByRoleCodes(@Param("roleCodes") List<String> roleCodes);
}
