/*
 * Request body for publishing a form as a sidebar menu entry, with constraints in the default
 * validation group.
 */
package com.talvero.form.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "表单菜单发布对象")
public class FormPermissionForm {

    @Schema(description = "菜单名称（侧边栏展示）", example = "入职信息采集")
    @NotBlank(message = "菜单名称不能为空")
    @Size(max = 50, message = "菜单名称长度不能超过50个字符")
    private String permissionName;

    /**
     * Unconstrained, so null passes validation.
     */
    @Schema(description = "上级菜单ID（须为目录类型；为空时自动使用/创建默认目录\"表单中心\"）", example = "11")
    private String parentId;

    /**
     * Null or empty lists pass validation.
     */
    @Schema(description = "可见角色ID列表（ROOT 角色无需授权，天然全量可见）")
    private List<String> roleIds;
}
