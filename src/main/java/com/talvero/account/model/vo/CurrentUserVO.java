/*
 * Describes the signed-in user to the client: identity and profile basics, organisations, role
 * codes and names, and permission strings. Roles, role names and perms are sets, so each value
 * appears at most once.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 当前登录用户信息
 */
@Data
@Schema(description = "当前登录用户信息")
public class CurrentUserVO {

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "用户名")
    private String username;

    @Schema(description = "昵称")
    private String nick;

    @Schema(description = "头像URL")
    private String avatar;

    @Schema(description = "性别")
    private String gender;

    /**
     * A list of ids, while the name below is a single string.
     */
    @Schema(description = "组织ID列表")
    private List<String> orgIds;

    @Schema(description = "组织名称")
    private String orgName;

    @Schema(description = "角色编码集合")
    private Set<String> roles;

    @Schema(description = "角色名称集合")
    private Set<String> roleNames;

    @Schema(description = "权限标识集合")
    private Set<String> perms;
}
