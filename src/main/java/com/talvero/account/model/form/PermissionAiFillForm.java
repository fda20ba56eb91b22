/*
 * Input for inferring a menu's settings from its name. Only the name is required, and Lombok's
 * @Data generates the accessors.
 */
package com.talvero.account.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * AI 推断菜单配置入参
 */
@Schema(description = "AI 推断菜单配置入参")
@Data
public class PermissionAiFillForm {

    @Schema(description = "菜单名称", example = "公告管理")
    @NotBlank(message = "菜单名称不能为空")
    private String name;

    /**
     * Has no constraint, so values other than C, M, E or B are accepted.
     */
    @Schema(description = "菜单类型（C-目录 M-菜单 E-外链 B-按钮）", example = "M")
    private String kind;

    @Schema(description = "上级菜单ID，用于参考同级菜单的命名风格", example = "1")
    private String parentId;
}
