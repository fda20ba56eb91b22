/*
 * One node of the menu tree that PermissionServiceImpl.getList returns. It is built by
 * PermissionConverter.toVo, and the service's tree builder attaches the children. A leaf gets an
 * empty children list, never null.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

/**
 * 菜单视图对象
 */
@Data
@Schema(description = "菜单视图对象")
public class PermissionVO {

    @Schema(description = "菜单ID")
    private String id;

    @Schema(description = "父菜单ID")
    private String parentId;

    @Schema(description = "菜单名称")
    private String name;

    @Schema(description = "菜单类型（C-目录 M-菜单 E-外链 B-按钮）")
    private String kind;

    @Schema(description = "路由名称")
    private String routeName;

    @Schema(description = "路由路径")
    private String routePath;

    @Schema(description = "组件路径")
    private String component;

    @Schema(description = "外链地址")
    private String externalUrl;

    @Schema(description = "排序")
    private Double sortNumber;

    /**
     * Passed through as stored: 1 shows the menu, 0 hides it.
     */
    @Schema(description = "显示状态(1:显示;0:隐藏)")
    private Integer visible;

    @Schema(description = "菜单图标")
    private String icon;

    @Schema(description = "跳转路径")
    private String redirect;

    @Schema(description = "权限标识")
    private String perm;

    @Schema(description = "子菜单")
    private List<PermissionVO> children;
}
