/*
 * Reads external identity rows and locks a local user row with FOR UPDATE, holding the lock until
 * the surrounding transaction ends. The lock query fills only id and isEnable.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.entity.UserIdentity;
import com.talvero.common.security.model.SecurityUser;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 用户统一身份数据访问层
 */
@Mapper
public interface UserIdentityMapper extends BaseMapper<UserIdentity> {

    /**
     * 以行锁（FOR UPDATE）方式读取用户
     */
    @Select("SELECT id, is_enable AS isEnable FROM account_user WHERE id = #{userId} FOR UPDATE")
    User lockUser(@Param("userId") String userId);

    /**
     * Keyed by the local user id, the same key that identity rows point to.
     */
    SecurityUser getAuthInfoByUserId(String userId);
}
