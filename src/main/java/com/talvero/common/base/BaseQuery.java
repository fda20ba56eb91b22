/*
 * Paging parameters, defaulting to page 1 of 10 rows.
 */
package com.talvero.common.base;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
public class BaseQuery {

    private Integer pageNum = 1;

    private Integer pageSize = 10;

    /**
     * Rows to skip, for example page 3 of size 10 gives 20.
     */
    public int offset() {
        return (pageNum - 1) * pageSize;
    }
}
