/*
 * Maps the account_permission table, which holds directories, menus, external links and buttons in
 * one tree linked by parentId and treePath. Route fields such as routeName, routePath, component,
 * redirect and params become front-end routes. perm holds the permission string, and visible and
 * keepAlive are stored as 0/1 flags with column defaults of 1 and 0.
 */
package com.talvero.account.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.EditEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 菜单权限实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableIndex(name = "ix_permission_parent", type = IndexTypeEnum.NORMAL, fields = {"parentId"})
@TableName("account_permission")
public class Permission extends EditEntity {

    // "0" marks a top-level entry.
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "父菜单ID")
    private String parentId;

    // Comma-separated ancestor ids starting at "0".
    @AutoColumn(type = "varchar", length = 2000, notNull = false, comment = "树路径")
    private String treePath;

    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "菜单名称")
    private String name;

    // Read together with component by the service's feature filter to decide whether a row is
    // shown at all.
    @AutoColumn(type = "varchar", length = 64, notNull = false, comment = "模块编码")
    private String code;

    // A single character, as the column length enforces; the service leaves rows of the button
    // kind out of routes and generates CRUD buttons only under the menu kind.
    @AutoColumn(type = "varchar", length = 1, notNull = true, comment = "菜单类型（C-目录 M-菜单 E-外链 B-按钮）")
    private String kind;

    @AutoColumn(type = "varchar", length = 32, notNull = false, comment = "类型")
    private String type;

    @AutoColumn(type = "varchar", length = 255, notNull = false, comment = "路由名称")
    private String routeName;

    @AutoColumn(type = "varchar", length = 128, notNull = false, comment = "路由路径")
    private String routePath;

    // Also used by the feature filter; generated menus set it to the module name, dash-case route
    // path and "/index".
    @AutoColumn(type = "varchar", length = 128, notNull = false, comment = "组件路径")
    private String component;

    @AutoColumn(type = "varchar", length = 512, notNull = false, comment = "外链地址")
    private String externalUrl;

    @AutoColumn(type = "varchar", length = 128, notNull = false, comment = "权限标识")
    private String perm;

    @AutoColumn(type = "varchar", length = 16, notNull = false, comment = "请求方法")
    private String method;

    @AutoColumn(type = "varchar", length = 32, notNull = false, comment = "打开方式")
    private String target;

    @AutoColumn(type = "varchar", length = 512, notNull = false, comment = "地址")
    private String address;

    // JSON text of the route parameters (key/value pairs).
    @AutoColumn(type = "json", notNull = false, comment = "路由参数")
    private String params;

    // A route is marked hidden only when this is exactly 0, so any other value shows it.
    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "1", comment = "显示状态(1:显示;0:隐藏)")
    private Integer visible;

    @AutoColumn(type = "varchar", length = 64, notNull = false, comment = "菜单图标")
    private String icon;

    @AutoColumn(type = "varchar", length = 128, notNull = false, comment = "跳转路径")
    private String redirect;

    // A route turns page caching on only when this is exactly 1.
    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0", comment = "是否开启页面缓存(1:开启;0:关闭)")
    private Integer keepAlive;
}
