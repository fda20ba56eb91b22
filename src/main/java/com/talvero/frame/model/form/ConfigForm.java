/*
 * Create and edit input for a config entry, checked by Bean Validation. Name and key must be
 * non-blank and at most 50 characters.
 */
package com.talvero.frame.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * 系统配置表单对象
 */
@Data
@Schema(description = "系统配置表单")
public class ConfigForm {

    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    @Schema(description = "主键")
    private String id;

    @Schema(description = "配置名称")
    @NotBlank(message = "配置名称不能为空")
    @Size(max = 50, message = "配置名称长度不能超过50个字符")
    private String configName;

    @Schema(description = "配置键")
    @NotBlank(message = "配置键不能为空")
    @Size(max = 50, message = "配置键长度不能超过50个字符")
    private String configKey;

    /**
     * NotNull rather than NotBlank, so an empty or whitespace-only value passes while a missing
     * one is refused; the cap is 100 characters.
     */
    @Schema(description = "配置值")
    @NotNull(message = "配置值不能为空")
    @Size(max = 100, message = "配置值长度不能超过100个字符")
    private String configValue;

}
