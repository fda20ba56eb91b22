/*
 * Carries an organization's fields from a request into bean validation. Name, code and parent ID
 * must be non-blank, the text fields have length caps, the sort number is range-checked, and
 * Lombok generates the accessors.
 */
package com.talvero.account.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.validator.constraints.Range;

/**
 * @Description 组织表单对象
 */
@Schema(description = "组织表单对象")
@Getter
@Setter
public class OrgForm {

    /**
     * Has no constraint, so a request that leaves it out still passes bean validation.
     */
    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    /**
     * Has no constraint, so a null or blank ID is accepted at this layer.
     */
    @Schema(description = "组织ID", example = "1001")
    private String id;

    /**
     * 组织名称
     */
    @Schema(description = "组织名称", example = "研发部")
    @NotBlank
    @Size(max = 100)
    private String name;

    /**
     * 组织编号
     */
    @Schema(description = "组织编号", example = "RD001")
    @NotBlank
    @Size(max = 100)
    private String code;

    /**
     * 父组织ID
     */
    @Schema(description = "父组织ID", example = "1000")
    @NotBlank(message = "父组织ID不能为空")
    @Size(max = 36)
    private String parentId;


    /**
     * 是否启用
     */
    @Schema(description = "是否启用", example = "true")
    private Boolean isEnable;


    /**
     * 排序(数字越小排名越靠前)
     */
    @Schema(description = "排序(数字越小排名越靠前)", example = "1")
    @Range(min = 0, max = 9999)
    private Double sortNumber;

}
