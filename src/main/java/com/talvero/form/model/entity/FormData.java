/*
 * Table entity for one submitted form record, stored in form_data. It records which form and
 * version it was submitted against, plus the answers as JSON. Auto-table annotations define the
 * columns and indexes.
 */
package com.talvero.form.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("form_data")
@TableIndexes({
    // Leading formId then formVersion lets queries narrow to one form, or one form version, and
    // read rows in id order.
    @TableIndex(name = "idx_form_export", type = IndexTypeEnum.NORMAL,
                fields = {"formId", "formVersion", "id"}),
    @TableIndex(name = "idx_create_by", type = IndexTypeEnum.NORMAL, fields = "createBy")
})
public class FormData extends BaseEntity {

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "表单定义ID")
    private String formId;

    // Not null, so every submission must record a version when inserted.
    @AutoColumn(type = "int", notNull = true, comment = "表单版本（提交时快照）")
    private Integer formVersion;

    // A JSON column, so the database rejects text that is not valid JSON.
    @AutoColumn(type = "json", notNull = true, comment = "表单数据（field -> value 映射）")
    private String dataJson;
}
