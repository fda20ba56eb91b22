/*
 * Holds one column's catalog metadata. characterMaximumLength is null for types without a
 * character length.
 */
package com.talvero.codegen.model.vo;

import lombok.Data;

/**
 * 数据库列元数据（information_schema.columns）
 */
@Data
public class ColumnMetaVO {

    private String columnName;

    private String dataType;

    private String columnComment;

    /** YES / NO */
    private String isNullable;

    private Long characterMaximumLength;
}
