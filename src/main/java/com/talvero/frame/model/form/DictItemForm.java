/*
 * Carries the fields a client submits to create or edit a dictionary item. Bean Validation
 * constraints reject a blank or overlong value or label, an out-of-range sort number and an
 * unknown tag style.
 */
package com.talvero.frame.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Data;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

/**
 * @description: 字典项表单对象
 **/
@Data
@Schema(description = "字典项表单")
public class DictItemForm {

    /**
     * No constraint applies, so a null revision passes validation here.
     */
    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    @Schema(description = "字典项ID（由请求路径传入并覆盖，仅用于表单回显）")
    private String id;

    @Schema(description = "字典编码（由请求路径传入并覆盖，仅用于表单回显）")
    private String dictCode;

    @Schema(description = "字典项值")
    @NotBlank(message = "字典项值不能为空")
    @Length(max = 50, message = "字典项值长度不能超过 50 个字符")
    private String value;

    @Schema(description = "字典项标签")
    @NotBlank(message = "字典项标签不能为空")
    @Length(max = 100, message = "字典项标签长度不能超过 100 个字符")
    private String label;

    /**
     * Null passes, so sorting is optional. Because the type is Double, a fractional value such as
     * 12.5 is accepted, while -0.1 or 9999.01 is rejected.
     */
    @Schema(description = "排序")
    @Range(min = 0, max = 9999, message = "排序值需在 0-9999 之间")
    private Double sortNumber;

    @Schema(description = "状态（true-启用，false-禁用）")
    private Boolean isEnable;

    /**
     * The regex opens with an empty alternative, so an empty string is accepted alongside the five
     * names, and null passes both constraints. The match covers the whole value and is
     * case-sensitive, so "Primary" fails.
     */
    @Schema(description = "标签样式（primary-主要 success-成功 warning-警告 danger-危险 info-信息）")
    @Size(max = 30, message = "标签样式长度不能超过 30 个字符")
    @Pattern(regexp = "|primary|success|warning|danger|info", message = "标签样式取值不正确")
    private String tagType;
}
