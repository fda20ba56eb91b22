/*
 * One row of the paged table list: name, comment and creation time.
 */
package com.talvero.codegen.model.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 数据库表分页对象
 */
@Data
public class TablePageVO {

    private String tableName;

    private String tableComment;

    private LocalDateTime createTime;
}
