package com.talvero.codegen.model.query;

import com.talvero.common.base.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 数据库表分页查询对象
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TableQuery extends BaseQuery {

    /** 关键字（表名/表注释） */
    private String keywords;
}
