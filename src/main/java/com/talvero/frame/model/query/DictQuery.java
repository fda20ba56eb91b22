/*
 * Extends BaseQuery with a single keyword filter for listing dictionaries, with accessors
 * generated by Lombok @Data.
 */
package com.talvero.frame.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * @description: 字典查询对象
 **/
@Data
@Schema(description = "字典查询对象")
public class DictQuery extends BaseQuery {

    @Schema(description = "关键字(字典名称)")
    private String keywords;
}
