/*
 * Supplies the columns every entity table shares: a UUID key, sort order, enable and delete flags,
 * audit times and users, a remark and a JSON extension. The sort values order them in the
 * generated schema, with id at 1 and the rest from -9 to -1. The creation and update fields are
 * filled by MyBatis-Plus on insert and update.
 */
package com.talvero.common.base;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 实体公共字段
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class BaseEntity implements Serializable {

    /**
     * MyBatis-Plus assigns a UUID string on insert when no id is set, and it fits within the
     * 36-character column.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "主键ID", sort = 1)
    private String id;

    /**
     * A double lets an item sit between two others without renumbering, for example 1.5 between 1
     * and 2.
     */
    @AutoColumn(type = "double", notNull = true, comment = "显示顺序", defaultValue = "0", sort = -9)
    private Double sortNumber;

    @AutoColumn(type = "tinyint", length = 1, notNull = true, comment = "是否启用", defaultValue = "1", sort = -8)
    private Boolean isEnable;

    @AutoColumn(type = "tinyint", length = 1, notNull = true, comment = "是否删除", defaultValue = "0", sort = -7)
    private Boolean isDelete;

    /**
     * Filled on insert by the MyBatis-Plus fill handler. The CURRENT_TIMESTAMP(3) default covers
     * rows written outside it, and length 3 keeps millisecond precision.
     */
    @TableField(fill = FieldFill.INSERT)
    @AutoColumn(type = "datetime", length = 3, notNull = true, comment = "创建时间", defaultValue = "CURRENT_TIMESTAMP(3)", sort = -6)
    private LocalDateTime createAt;

    @TableField(fill = FieldFill.INSERT)
    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "创建用户", sort = -5)
    private String createBy;

    /**
     * Filled on both insert and update, so it tracks the last write.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    @AutoColumn(type = "datetime", length = 3, notNull = true, comment = "更新时间", defaultValue = "CURRENT_TIMESTAMP(3)", sort = -4)
    private LocalDateTime updateAt;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "更新用户", sort = -3)
    private String updateBy;

    @AutoColumn(type = "varchar", length = 1000, notNull = false, comment = "备注", sort = -2)
    private String remark;

    /**
     * The backquoted name makes MyBatis-Plus quote this column in the SQL it builds.
     */
    @TableField("`extend`")
    @AutoColumn(type = "json", notNull = false, comment = "扩展属性", sort = -1)
    private String extend;
}
