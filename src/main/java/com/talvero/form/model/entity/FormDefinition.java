/*
 * Table entity for an editable form definition in form_definition. It holds the business key, the
 * display name, the rule and option JSON, and publishing and access flags. Auto-table annotations
 * declare the column types, nullability and defaults.
 */
package com.talvero.form.model.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.EditEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("form_definition")
@TableConstraints("CONSTRAINT `uq_form_key` UNIQUE (`form_key`)")
public class FormDefinition extends EditEntity {

    @AutoColumn(type = "varchar", length = 64, notNull = true,
            comment = "表单唯一标识（业务编码，如 employee_onboarding）")
    private String formKey;

    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "表单名称")
    private String formName;

    /**
     * NOT_NULL: a null is not written on update, so partial updates keep the stored description;
     * an empty string clears it.
     */
    @AutoColumn(type = "varchar", length = 255, notNull = false, comment = "表单描述")
    @TableField(updateStrategy = FieldStrategy.NOT_NULL)
    private String description;

    /**
     * Required JSON. Unlike description and optionsJson, it has no NOT_NULL update strategy, so
     * its update behaviour follows the global setting.
     */
    @AutoColumn(type = "json", notNull = true,
            comment = "表单规则（form-create rule 数组）")
    private String formJson;

    /**
     * Like description, a null here is not written on update and keeps the stored options.
     */
    @AutoColumn(type = "json", notNull = false,
            comment = "表单全局配置（labelPosition/size/submitBtn 等）")
    @TableField(updateStrategy = FieldStrategy.NOT_NULL)
    private String optionsJson;

    /**
     * Defaults to 0. The converter never sets it, so a freshly converted entity keeps this default
     * when inserted.
     */
    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0",
            comment = "发布状态（0/1/-1）")
    private Integer status;

    @AutoColumn(type = "tinyint", notNull = true, defaultValue = "0", comment = "允许匿名访问（0-否 1-是）")
    private Integer isPublic;

    @AutoColumn(type = "varchar", length = 16, notNull = true, defaultValue = "'normal'",
            comment = "表单类型（normal-通用 workflow-审批）")
    private String category;

    /**
     * Nullable; the converter never sets it.
     */
    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "访问菜单ID（NULL表示未生成）")
    private String permissionId;

    /**
     * Starts at 1 by default. The converter ignores it, so it changes only through code that sets
     * it explicitly.
     */
    @AutoColumn(type = "int", notNull = true, defaultValue = "1",
            comment = "版本号，发布或已发布规则变更时递增")
    private Integer version;
}
