/*
 * Table entity storing a saved copy of a form definition's rule and option JSON under a version
 * number. It lives in form_snapshot.
 */
package com.talvero.form.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("form_snapshot")
@TableIndex(name = "idx_form_version", type = IndexTypeEnum.NORMAL, fields = {"formId", "version"})
public class FormSnapshot extends BaseEntity {

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "表单定义ID")
    private String formId;

    @AutoColumn(type = "int", notNull = true, comment = "表单定义快照版本号")
    private Integer version;

    // Required, while optionsJson below may be null, as in FormDefinition.
    @AutoColumn(type = "json", notNull = true, comment = "表单规则快照（form-create rule 数组）")
    private String formJson;

    @AutoColumn(type = "json", notNull = false, comment = "表单全局配置快照")
    private String optionsJson;
}
