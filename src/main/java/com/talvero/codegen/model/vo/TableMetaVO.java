/*
 * Name and comment of one database table.
 */
package com.talvero.codegen.model.vo;

import lombok.Data;

/**
 * 数据库表元数据
 */
@Data
public class TableMetaVO {

    private String tableName;

    private String tableComment;
}
