/*
 * Extends BaseQuery with one optional keyword filter for listing system configuration entries,
 * with Lombok accessors.
 */
package com.talvero.frame.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * @description: 系统配置查询对象
 **/
@Getter
@Setter
@Schema(description = "系统配置查询")
public class ConfigQuery extends BaseQuery {

    @Schema(description = "关键字(配置项名称/配置项值)")
    private String keywords;
}
