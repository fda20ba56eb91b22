/*
 * Adds an optimistic-lock revision to the shared entity columns, and a check that the client's
 * revision still matches.
 */
package com.talvero.common.base;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.Version;
import com.talvero.common.exception.ConflictException;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 可编辑实体：乐观锁版本号
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class EditEntity extends BaseEntity {

    /**
     * MyBatis-Plus compares and increments this on update. It is filled on insert, with a database
     * default of 0.
     */
    @Version
    @TableField(fill = FieldFill.INSERT)
    @AutoColumn(type = "bigint", notNull = true, comment = "版本号", defaultValue = "0")
    private Long revision;

    /**
     * Throws ConflictException when the loaded revision differs from the one the client sent, for
     * example 5 against 4. Two nulls count as equal.
     */
    public void checkRevision(Long expected) {
        if (!Objects.equals(revision, expected)) {
            throw new ConflictException();
        }
    }
}
