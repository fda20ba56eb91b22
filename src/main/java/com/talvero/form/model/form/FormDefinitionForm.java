/*
 * Request body for creating or editing a form definition, checked with Jakarta Bean Validation
 * groups. Only the Create group requires a non-blank key and name, while both groups apply the
 * length, pattern and range limits, and those limits accept null, so an update may omit any field.
 * Lombok @Data supplies the accessors.
 */
package com.talvero.form.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
@Schema(description = "表单定义")
public class FormDefinitionForm {

    /**
     * No constraint applies here, so a missing revision still passes validation.
     */
    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    @Schema(description = "表单ID", example = "1")
    private String id;

    /**
     * The pattern requires a lowercase first letter followed by lowercase letters, digits or
     * underscores: "employee_onboarding" passes, "1form" and "Employee" fail.
     */
    @Schema(description = "表单唯一标识（创建后不可修改）", example = "employee_onboarding")
    @NotBlank(message = "表单标识不能为空", groups = Create.class)
    @Size(max = 64, message = "表单标识长度不能超过64个字符", groups = {Create.class, Update.class})
    @Pattern(regexp = "^[a-z][a-z0-9_]*$", message = "表单标识须以小写字母开头，仅含小写字母、数字、下划线", groups = {Create.class, Update.class})
    private String formKey;

    @Schema(description = "表单名称", example = "新员工入职信息采集")
    @NotBlank(message = "表单名称不能为空", groups = Create.class)
    @Size(max = 100, message = "表单名称长度不能超过100个字符", groups = {Create.class, Update.class})
    private String formName;

    @Schema(description = "表单描述")
    @Size(max = 255, message = "表单描述长度不能超过255个字符", groups = {Create.class, Update.class})
    private String description;

    /**
     * The limit counts Java string characters, not encoded bytes.
     */
    @Schema(description = "表单规则（form-create rule 数组 JSON 字符串，由设计器产出）")
    @Size(max = 1048576, groups = {Create.class, Update.class})
    private String formJson;

    @Schema(description = "表单全局配置 JSON 字符串")
    @Size(max = 262144, groups = {Create.class, Update.class})
    private String optionsJson;

    /**
     * The range limits allow only 0 or 1; null also passes.
     */
    @Schema(description = "是否允许匿名公开访问(0否 1是)，公开访问总开关")
    @Min(value = 0, groups = {Create.class, Update.class})
    @Max(value = 1, groups = {Create.class, Update.class})
    private Integer isPublic;

    /**
     * Anchors make the match exact, so "Normal" or "normal " fail.
     */
    @Schema(description = "表单类型(normal通用表单 workflow工作流表单，缺省normal)", example = "normal")
    @Pattern(regexp = "^(normal|workflow)$", message = "表单类型不合法", groups = {Create.class, Update.class})
    private String category;

    /**
     * Empty marker interfaces that name the validation groups; a constraint runs only when its
     * group is requested.
     */
    public interface Create {}
    public interface Update {}
}
