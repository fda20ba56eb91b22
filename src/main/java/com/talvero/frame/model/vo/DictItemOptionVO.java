/*
 * Carries one dictionary item as a value and label pair plus a tag style, the element type of
 * option lists.
 */
package com.talvero.frame.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description ="字典项键值对象")
@Getter
@Setter
public class DictItemOptionVO{

    @Schema(description = "字典项值")
    private String value;

    @Schema(description = "字典项标签")
    private String label;

    @Schema(description = "标签样式")
    private String tagType;
}
