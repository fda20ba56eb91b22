/*
 * User-role link mapper that returns role ids per user and user ids per role, plus counts and
 * checks over lists of user or role ids.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.account.model.entity.UserRole;
import com.talvero.common.annotation.DataPermission;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserRoleMapper extends BaseMapper<UserRole> {

    /**
     * 获取角色ID列表
     *
     * @param userId 用户ID
     * @return List<String>
     */
    List<String> listRoleIdsByUserId(String userId);

    /**
     * Counts only within the given user ids, which are passed without a Param name.
     */
    int countRootUsers(List<String> userIds);

    /**
     * Unlike countRootUsers, this count carries the data-permission annotation, with alias u for
     * both the organization and the user side.
     */
    @DataPermission(orgAlias = "u", orgIdColumnName = "id", userAlias = "u", userOrg = true)
    int countAccessibleUsers(List<String> userIds);

    boolean hasAssignedUsers(List<String> roleIds);

    /**
     * 获取角色分配的用户列表
     *
     * @param roleId 角色ID
     * @return List<String>
     */
    List<String> listUserIdsByRoleId(String roleId);

}
