/*
 * Carries a menu or button definition for create and update requests. Bean validation requires a
 * name, kind and parent, caps string lengths, limits the flag fields to 0 or 1, and validates each
 * route parameter.
 */
package com.talvero.account.model.form;

import com.talvero.common.model.KeyValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

/**
 * @Description 菜单表单对象
 */
@Schema(description = "菜单表单对象")
@Data
public class PermissionForm {

    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    @Schema(description = "菜单ID")
    private String id;

    @Schema(description = "父菜单ID")
    @NotNull(message = "上级菜单不能为空")
    @Size(max = 36)
    private String parentId;

    @Schema(description = "菜单名称")
    @NotBlank(message = "菜单名称不能为空")
    @Size(max = 64, message = "菜单名称长度不能超过64个字符")
    private String name;

    /**
     * The pattern must match the whole value, so "M" passes while "MB" or "m" fails.
     */
    @Schema(description = "菜单类型（C-目录 M-菜单 E-外链 B-按钮）")
    @NotBlank(message = "菜单类型不能为空")
    @Pattern(regexp = "[CMEB]", message = "菜单类型不合法")
    private String kind;

    @Schema(description = "路由名称")
    @Size(max = 255)
    private String routeName;

    @Schema(description = "路由路径")
    @Size(max = 128)
    private String routePath;

    @Schema(description = "组件路径(vue页面完整路径，省略.vue后缀)")
    @Size(max = 128)
    private String component;

    @Schema(description = "外链地址")
    @Size(max = 512)
    private String externalUrl;

    @Schema(description = "权限标识")
    @Size(max = 128)
    private String perm;

    @Schema(description = "显示状态(1:显示;0:隐藏)")
    @Range(min = 0, max = 1, message = "显示状态只能为 0 或 1")
    private Integer visible;

    /**
     * Unlike the organization form's sort number, this one has no range applied.
     */
    @Schema(description = "排序(数字越小排名越靠前)")
    private Double sortNumber;

    @Schema(description = "菜单图标")
    @Size(max = 64)
    private String icon;

    @Schema(description = "跳转路径")
    @Size(max = 128)
    private String redirect;

    @Schema(description = "【菜单】是否开启页面缓存", example = "1")
    @Range(min = 0, max = 1, message = "缓存状态只能为 0 或 1")
    private Integer keepAlive;

    @Schema(description = "路由参数")
    private List<@Valid @NotNull KeyValue> params;

    @Schema(description = "新增页面菜单时是否生成增删改查按钮")
    private Boolean generateCrudButtons;

    /**
     * Capped at 120 characters, but no pattern checks its format.
     */
    @Schema(description = "按钮权限标识前缀，如 account:user")
    @Size(max = 120)
    private String buttonPermPrefix;

}
