package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.Permission;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

/**
 * @description 菜单 Mapper 接口
 */
@Mapper
public interface PermissionMapper extends BaseMapper<Permission> {

    /**
     * 获取菜单列表
     *
     * @param roleCodes 角色编码集合
     */
    List<Permission> getPermissionsByRoleCodes(Set<String> roleCodes);

}
