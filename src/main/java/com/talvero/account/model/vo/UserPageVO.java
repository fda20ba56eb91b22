/*
 * One row of the paged user list. Organisations and roles are flattened into comma-separated names
 * here, not id lists.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户分页对象
 */
@Data
@Schema(description = "用户分页对象")
public class UserPageVO {

    @Schema(description = "用户ID")
    private String id;

    @Schema(description = "用户名")
    private String username;

    @Schema(description = "昵称")
    private String nick;

    @Schema(description = "姓名")
    private String name;

    @Schema(description = "性别")
    private String gender;

    @Schema(description = "头像URL")
    private String avatar;

    @Schema(description = "手机号")
    private String phone;

    @Schema(description = "邮箱")
    private String mail;

    @Schema(description = "用户状态")
    private Boolean isEnable;

    /**
     * Only names are given, so the client cannot map an entry back to an id from this row.
     */
    @Schema(description = "组织名称，多个以逗号分隔")
    private String orgName;

    @Schema(description = "角色名称，多个以逗号分隔")
    private String roleNames;

    /**
     * Neither timestamp has a schema description.
     */
    private LocalDateTime createAt;

    private LocalDateTime updateAt;
}
