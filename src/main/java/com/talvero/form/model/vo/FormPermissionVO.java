/*
 * Menu settings of a form definition: the menu entry, where it sits in the tree, and which roles
 * may see it.
 */
package com.talvero.form.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 表单菜单配置对象
 */
@Schema(description = "表单菜单配置对象")
@Getter
@Setter
public class FormPermissionVO {

    @Schema(description="菜单ID")
    private String permissionId;

    @Schema(description="菜单名称")
    private String permissionName;

    @Schema(description="上级菜单ID")
    private String parentId;

    /**
     * Role IDs only; role names are not carried here.
     */
    @Schema(description="可见角色ID列表")
    private List<String> roleIds;

}
