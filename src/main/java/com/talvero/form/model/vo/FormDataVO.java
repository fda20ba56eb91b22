/*
 * Holds one submission of a form as returned by the data page and detail queries. The field values
 * stay as raw JSON text, and the submitter fields are empty for anonymous entries.
 */
package com.talvero.form.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * 表单数据对象
 */
@Schema(description = "表单数据对象")
@Getter
@Setter
public class FormDataVO {

    @Schema(description="数据ID")
    private String id;

    /**
     * formJson and optionsJson come from this version rather than the current definition, so an
     * old entry shows with the rules it was filled in under.
     */
    @Schema(description="表单版本（提交时快照）")
    private Integer formVersion;

    @Schema(description="表单数据（field -> value 映射的 JSON 字符串）")
    private String dataJson;

    @Schema(description="回显规则（提交时版本的快照，严格回显用；仅详情接口填充）")
    private String formJson;

    @Schema(description="回显全局配置（提交时版本的快照；仅详情接口填充）")
    private String optionsJson;

    @Schema(description="提交人ID（匿名提交为空）")
    private String createBy;

    @Schema(description="提交人昵称（匿名提交为空）")
    private String createByName;

    @Schema(description="提交时间")
    private LocalDateTime createAt;

}
