/*
 * Carries a role create or update. Its validation mirrors the account_role columns: code and name
 * are required and at most 64 characters, and data scope is required and must be between 1 and 5.
 */
package com.talvero.account.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

/**
 * @Description 角色表单对象
 */
@Schema(description = "角色表单对象")
@Data
public class RoleForm {

    /**
     * A Long here, while the nested Permissions record carries its revision as a String.
     */
    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    @Schema(description = "角色ID")
    private String id;

    @Schema(description = "角色编码")
    @NotBlank(message = "角色编码不能为空")
    @Size(max = 64)
    private String code;

    @Schema(description = "角色名称")
    @NotBlank(message = "角色名称不能为空")
    @Size(max = 64)
    private String name;

    /**
     * The range 1 to 5 covers exactly the five scopes listed in the description and in the
     * account_role column comment.
     */
    @Schema(description = "数据权限(1-所有数据 2-组织及子组织数据 3-本组织数据 4-本人数据 5-自定义组织数据)")
    @NotNull(message = "数据权限不能为空")
    @Range(min = 1, max = 5)
    private Integer dataScope;

    /**
     * Neither RoleConverterImpl method maps this list, so it never passes to or from the Role
     * entity through the converter.
     */
    @Schema(description = "自定义数据权限的组织ID列表")
    private List<String> orgIds;

    @Schema(description = "角色状态")
    private Boolean isEnable;

    @Schema(description = "排序")
    private Double sortNumber;

    /**
     * A role's permission ids with the revision hash they were read under.
     */
    @Schema(description = "角色权限")
    public record Permissions(String revision, List<String> permissionIds) {
    }
}
