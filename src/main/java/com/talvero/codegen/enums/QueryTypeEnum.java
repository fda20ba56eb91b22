/*
 * Comparison operators for query conditions. normalize defaults a column to EQ.
 */
package com.talvero.codegen.enums;

/**
 * 查询方式，按名称存储
 */
public enum QueryTypeEnum {
    EQ, NE, GT, GE, LT, LE, LIKE, IN, BETWEEN
}
