/*
 * Filter for listing menus: an optional keyword matched against the menu name and an optional
 * enabled flag, with Lombok accessors.
 */
package com.talvero.account.model.query;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
* @description 菜单查询对象
*/
@Data
@Schema(description = "菜单查询对象")
public class PermissionQuery {
    @Schema(description = "关键字(菜单名称)")
    private String keywords;
    @Schema(description = "是否启用" ,example="true")
    private Boolean isEnable;
}
