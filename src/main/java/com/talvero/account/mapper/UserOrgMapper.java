/*
 * User-organization link mapper that offers only the generic CRUD inherited from BaseMapper and
 * declares no custom queries.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.UserOrg;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserOrgMapper extends BaseMapper<UserOrg> {
}
