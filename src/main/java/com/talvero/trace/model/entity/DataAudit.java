/*
 * Maps the trace_data_audit table, one row per recorded entity change, on top of BaseEntity's
 * shared fields; the AutoTable annotations set column types, lengths, nullability and two normal
 * indexes.
 */
package com.talvero.trace.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@TableIndexes({
        // The composite index leads with tableName, so lookups by table alone or by table plus
        // entityId can use it; createAt is not declared here and comes from BaseEntity.
        @TableIndex(name = "idx_entity", type = IndexTypeEnum.NORMAL, fields = { "tableName", "entityId" }),
        @TableIndex(name = "idx_create_at", type = IndexTypeEnum.NORMAL, fields = { "createAt" })
})
@TableName("trace_data_audit")
public class DataAudit extends BaseEntity {
    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "业务表名")
    private String tableName;

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "记录ID")
    private String entityId;

    // Only tableName and entityState are required columns; the 16-character limit fits each listed
    // state name.
    @AutoColumn(type = "varchar", length = 16, notNull = true, comment = "Added/Modified/Deleted")
    private String entityState;

    // Both value columns use nullable mediumtext rather than a length-limited varchar.
    @AutoColumn(type = "mediumtext", notNull = false, comment = "脱敏前值")
    private String originalValue;

    @AutoColumn(type = "mediumtext", notNull = false, comment = "脱敏后值")
    private String currentValue;

    @AutoColumn(type = "varchar", length = 255, notNull = false, comment = "当前调用来源")
    private String currentAction;

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "操作者")
    private String userId;
}
