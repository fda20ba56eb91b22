/*
 * Holds the title, content, type, priority and audience a client submits for a notice, checked by
 * Bean Validation. Lombok generates only getters and setters.
 */
package com.talvero.frame.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 通知公告表单对象
 **/
@Getter
@Setter
@Schema(description = "通知公告表单对象")
public class NoticeForm implements Serializable {

    @Schema(description = "编辑修订号，更新须原样携带详情返回值")
    private Long revision;

    private static final long serialVersionUID = 1L;

    @Schema(description = "通知ID")
    private String id;

    @Schema(description = "通知标题")
    @NotBlank(message = "通知标题不能为空")
    @Size(max = 50, message = "通知标题长度不能超过50个字符")
    private String title;

    @Schema(description = "通知内容")
    @NotBlank(message = "通知内容不能为空")
    @Size(max = 65535, message = "通知内容长度不能超过65535个字符")
    private String content;

    /**
     * Only null is rejected, so an empty or blank type passes, unlike title and content, which use
     * NotBlank.
     */
    @Schema(description = "通知类型")
    @NotNull(message = "通知类型不能为空")
    private String type;

    @Schema(description = "优先级（Low/Medium/High）")
    @NotBlank(message = "优先级不能为空")
    @Pattern(regexp = "Low|Medium|High", message = "优先级取值范围[Low,Medium,High]")
    private String level;

    /**
     * The whole value must match, so only exactly All or Range passes, and "all" fails. No message
     * is given, so the constraint's default message is reported.
     */
    @Schema(description = "目标范围（All-全体 Range-指定）")
    @NotNull(message = "目标类型不能为空")
    @Pattern(regexp = "All|Range")
    private String target;

    /**
     * A null list passes. A present list may hold at most 1000 entries, and each entry is checked
     * on its own for being non-blank and at most 36 characters, so ["", "u1"] fails on its first
     * element.
     */
    @Schema(description = "接收人ID集合")
    @Size(max = 1000)
    private List<@NotBlank @Size(max = 36) String> targetUsers;
}
