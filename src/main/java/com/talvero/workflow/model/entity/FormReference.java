package com.talvero.workflow.model.entity;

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

/**
 * Form reference held by an owner.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@TableName("workflow_form_reference")
// One reference per owner and form key; a second index serves lookups by formKey.
@TableIndexes({
        // A second row with the same ownerType, ownerId and formKey violates
        // uk_workflow_form_owner. The formKey index orders matches by id. ownerType must fit in 16
        // characters.
        @TableIndex(name = "uk_workflow_form_owner", type = IndexTypeEnum.UNIQUE, fields = {"ownerType", "ownerId", "formKey"}),
        @TableIndex(name = "ix_workflow_form_key", type = IndexTypeEnum.NORMAL, fields = {"formKey", "id"})
})
public class FormReference extends BaseEntity {

    /**
     * Owner type.
     */
    @AutoColumn(type = "varchar", length = 16, notNull = true)
    private String ownerType;

    /**
     * Owner business primary key.
     */
    @AutoColumn(type = "varchar", length = 255, notNull = true)
    private String ownerId;

    /**
     * Referenced form key.
     */
    @AutoColumn(type = "varchar", length = 64, notNull = true)
    private String formKey;

    /**
     * Process display name.
     */
    @AutoColumn(type = "varchar", length = 255, notNull = true)
    private String processName;
}
