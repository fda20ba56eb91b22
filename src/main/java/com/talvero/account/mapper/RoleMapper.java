/*
 * Role mapper that adds one query beside the generic CRUD: a lookup of data-scope records by role
 * codes.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.Role;
import com.talvero.common.security.model.RoleDataScope;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * @description 角色 Mapper 接口
 */
@Mapper
public interface RoleMapper extends BaseMapper<Role> {

    /**
     * The set is bound as roleCodes, the name the mapped statement must reference.
     */
    List<RoleDataScope> getRoleDataScopeList(@Param("roleCodes") Set<String> roleCodes);

}
