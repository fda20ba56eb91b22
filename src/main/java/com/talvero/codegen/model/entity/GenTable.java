/*
 * Stores one code-generation configuration per database table in codegen_table, and it is read and
 * written through MyBatis-Plus. The AutoColumn annotations give each column's SQL type, length and
 * nullability. The unique index on tableName allows at most one configuration row per table name.
 * Id and revision, which the converter copies, are inherited from EditEntity.
 */
package com.talvero.codegen.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.EditEntity;

import lombok.Getter;
import lombok.Setter;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 代码生成 - 表配置实体
 * CRUD 通过 MybatisPlus 操作
 */
@Getter
@Setter
@TableIndex(name = "uk_tablename", type = IndexTypeEnum.UNIQUE, fields = "tableName")
@TableName("codegen_table")
public class GenTable extends EditEntity {

    /**
     * The index above makes this unique, so the database rejects a second configuration for the
     * same table name.
     */
    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "表名")
    private String tableName;

    @AutoColumn(type = "varchar", length = 255, notNull = true, comment = "包名")
    private String packageName;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "模块名")
    private String moduleName;

    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "实体类名")
    private String entityName;

    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "业务名")
    private String businessName;

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "上级菜单ID，对应 account_permission.id")
    private String parentPermissionId;

    @AutoColumn(type = "varchar", length = 20, notNull = false, comment = "页面类型（classic/crud）")
    private String pageType;

    @AutoColumn(type = "varchar", length = 20, notNull = false, comment = "移除的表前缀，如 sys_")
    private String removeTablePrefix;

}
