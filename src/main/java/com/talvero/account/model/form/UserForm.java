/*
 * Carries a user create or update. The size limits match the account_user column lengths, so an
 * oversized value fails validation before it reaches the database. Gender must be one of the three
 * stored codes.
 */
package com.talvero.account.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

/**
 * @Description 用户表单对象
 */
@Schema(description = "用户表单对象")
@Data
public class UserForm {

    /**
     * No annotation requires it, so a create can leave it null.
     */
    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    @Schema(description = "用户ID")
    private String id;

    @Schema(description = "用户名")
    @NotBlank(message = "用户名不能为空")
    @Size(max = 64)
    private String username;

    @Schema(description = "昵称")
    @Size(max = 50)
    private String nick;

    @Schema(description = "姓名")
    @Size(max = 100)
    private String name;

    /**
     * No constraint applies, so future dates are accepted.
     */
    @Schema(description = "出生日期")
    private LocalDate birthday;

    @Schema(description = "手机号")
    @Size(max = 20)
    private String phone;

    @Schema(description = "性别")
    @Pattern(regexp = "Unknown|Male|Female", message = "性别取值不正确")
    private String gender;

    @Schema(description = "头像URL")
    @Size(max = 255)
    private String avatar;

    @Schema(description = "邮箱")
    @Size(max = 128)
    private String mail;

    @Schema(description = "用户状态")
    private Boolean isEnable;

    /**
     * Neither id list has a size or content check.
     */
    @Schema(description = "组织ID列表")
    private List<String> orgIds;

    @Schema(description = "角色ID列表")
    private List<String> roleIds;
}
