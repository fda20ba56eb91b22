/*
 * Holds one dictionary item row for paged listings, with its owning dictionary code, tag style,
 * sort number and enabled flag; Lombok generates the getters and setters.
 */
package com.talvero.frame.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "字典项分页对象")
@Getter
@Setter
public class DictItemPageVO{

    @Schema(description = "字典项ID")
    private String id;

    @Schema(description = "字典编码")
    private String dictCode;

    @Schema(description = "字典标签")
    private String label;

    @Schema(description = "字典值")
    private String value;

    @Schema(description = "标签样式")
    private String tagType;

    /**
     * Kept as a Double, so fractional sort positions can be stored.
     */
    @Schema(description = "排序")
    private Double sortNumber;

    @Schema(description = "是否启用", example = "true")
    private Boolean isEnable;

}
