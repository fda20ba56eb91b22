package com.talvero.account.service;

import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.entity.UserRole;

import java.util.List;

/**
 * 用户角色关联服务类
 */
public interface UserRoleService extends IService<UserRole> {

    /**
     * 替换指定用户的角色集合。
     *
     * @param userId  用户 ID
     * @param roleIds 新的角色 ID 列表
     */
    boolean replaceUserRoles(String userId, List<String> roleIds);

    /**
     * 校验对给定用户的操作权限。
     */
    void checkUserAccess(List<String> userIds);

    /**
     * 判断给定角色是否仍有用户绑定。
     */
    boolean hasAssignedUsers(List<String> roleIds);

    /**
     * 获取角色关联的用户 ID 列表。
     */
    List<String> listUserIdsByRoleId(String roleId);
}
