/*
 * Extends BaseQuery with keyword and dictionary-code filters for listing dictionary items, with
 * Lombok @Data supplying accessors, equals, hashCode and toString.
 */
package com.talvero.frame.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * @description: 字典项查询对象
 **/
@Data
@Schema(description = "字典项查询对象")
public class DictItemQuery extends BaseQuery {

    @Schema(description = "关键字(字典项值/字典项名称)")
    private String keywords;

    @Schema(description = "字典编码")
    private String dictCode;
}
