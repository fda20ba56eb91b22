/*
 * A front-end route that PermissionServiceImpl.toRoute builds from a non-button permission row;
 * the service's tree builder fills in the children.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 前端路由
 */
@Data
@Schema(description = "路由对象")
public class RouteVO {

    @Schema(description = "路由名称")
    private String name;

    @Schema(description = "路由路径")
    private String path;

    @Schema(description = "组件路径")
    private String component;

    @Schema(description = "跳转路径")
    private String redirect;

    @Schema(description = "路由属性")
    private Meta meta;

    @Schema(description = "子路由")
    private List<RouteVO> children;

    /**
     * hidden is true only when the row's visible is 0, and keepAlive only when the row's keepAlive
     * is 1. params is decoded from the JSON column, with a repeated key keeping its last value.
     */
    @Data
    @Schema(description = "路由属性")
    public static class Meta {

        @Schema(description = "路由标题")
        private String title;

        @Schema(description = "图标")
        private String icon;

        @Schema(description = "是否隐藏")
        private Boolean hidden;

        @Schema(description = "是否开启页面缓存")
        private Boolean keepAlive;

        @Schema(description = "外链地址")
        private String externalUrl;

        @Schema(description = "路由参数")
        private Map<String, String> params;
    }
}
