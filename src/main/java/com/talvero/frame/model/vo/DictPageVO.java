/*
 * Holds one dictionary row for paged listings, with its ID, name, code and enabled flag; Lombok
 * generates the getters and setters.
 */
package com.talvero.frame.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * 字典分页对象
 *
 */
@Schema(description = "字典分页对象")
@Getter
@Setter
public class DictPageVO{

    @Schema(description = "字典ID")
    private String id;

    @Schema(description = "字典名称")
    private String name;

    @Schema(description = "字典编码")
    private String dictCode;

    @Schema(description = "是否启用", example = "true")
    private Boolean isEnable;
}
