/*
 * Persists one column's code-generation settings, linked to its table configuration by tableId.
 * The AutoColumn annotations describe the table schema. normalize fills gaps before use: a blank
 * Java type is derived from the database column type, the enum choices fall back to INPUT and EQ,
 * and the four display and required flags fall back to 0.
 */
package com.talvero.codegen.model.entity;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.codegen.enums.FormTypeEnum;
import com.talvero.codegen.enums.QueryTypeEnum;
import com.talvero.common.base.BaseEntity;

import lombok.Getter;
import lombok.Setter;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 代码生成 - 表字段配置实体
 */
@Getter
@Setter
@TableIndex(name = "idx_table_id", type = IndexTypeEnum.NORMAL, fields = "tableId")
@TableName("codegen_table_column")
public class GenTableColumn extends BaseEntity {

    /**
     * Links the row to its table configuration, and the normal index idx_table_id covers this
     * field.
     */
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "表配置ID，对应 codegen_table.id")
    private String tableId;

    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "列名")
    private String columnName;

    @AutoColumn(type = "varchar", length = 64, notNull = false, comment = "列类型")
    private String columnType;

    /**
     * Property name used in generated code, kept separate from columnName, which is the database
     * name.
     */
    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "字段名")
    private String fieldName;

    @AutoColumn(type = "int", notNull = false, comment = "字段排序")
    private Integer fieldSort;

    @AutoColumn(type = "varchar", length = 64, notNull = false, comment = "Java 类型")
    private String fieldType;

    // MySQL column comments can hold 1024 characters.
    @AutoColumn(type = "varchar", length = 1024, notNull = false, comment = "字段注释")
    private String fieldComment;

    @AutoColumn(type = "bigint", notNull = false, comment = "最大长度")
    private Long maxLength;

    /**
     * The four flags use 0 for no and 1 for yes. The database default is 0, and normalize applies
     * the same default in memory.
     */
    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0", comment = "列表显示（0-否 1-是）")
    private Integer isShowInList;

    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0", comment = "表单显示（0-否 1-是）")
    private Integer isShowInForm;

    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0", comment = "查询条件（0-否 1-是）")
    private Integer isShowInQuery;

    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0", comment = "必填（0-否 1-是）")
    private Integer isRequired;

    @AutoColumn(type = "varchar", length = 32, notNull = false, comment = "表单类型，参考 FormTypeEnum")
    private FormTypeEnum formType;

    @AutoColumn(type = "varchar", length = 32, notNull = false, comment = "查询方式，参考 QueryTypeEnum")
    private QueryTypeEnum queryType;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "字典编码")
    private String dictType;

    /**
     * Fills blank values with defaults; values already set are kept, so it can run more than once.
     */
    public void normalize() {
        // A type already set is kept, and only a blank one (null, empty or whitespace) is derived.
        // For example, a columnType of "BIGINT" gives "Long".
        if (StrUtil.isBlank(fieldType)) {
            fieldType = javaType(columnType);
        }
        // Only null is replaced here, so an explicit SELECT or a flag of 1 survives.
        formType = ObjectUtil.defaultIfNull(formType, FormTypeEnum.INPUT);
        queryType = ObjectUtil.defaultIfNull(queryType, QueryTypeEnum.EQ);
        isShowInList = ObjectUtil.defaultIfNull(isShowInList, 0);
        isShowInForm = ObjectUtil.defaultIfNull(isShowInForm, 0);
        isShowInQuery = ObjectUtil.defaultIfNull(isShowInQuery, 0);
        isRequired = ObjectUtil.defaultIfNull(isRequired, 0);
    }

    /**
     * Maps a database type name to a Java type name, ignoring case. Null becomes empty and, like
     * any unlisted type such as varchar or json, yields String. For example, "DATETIME" gives
     * "LocalDateTime" and "Decimal" gives "BigDecimal". Only the bare name matches, so "int(11)"
     * or "decimal(10,2)" also falls to String.
     */
    private static String javaType(String columnType) {
        return switch (StrUtil.nullToEmpty(columnType).toLowerCase()) {
            case "tinyint", "smallint", "mediumint", "int", "integer" -> "Integer";
            case "bigint" -> "Long";
            case "float", "double" -> "Double";
            case "decimal", "numeric" -> "BigDecimal";
            case "bit", "boolean" -> "Boolean";
            case "date" -> "LocalDate";
            case "time" -> "LocalTime";
            case "datetime", "timestamp" -> "LocalDateTime";
            default -> "String";
        };
    }
}
