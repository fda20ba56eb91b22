/*
 * Declares the two-way mapping between a stored table configuration (a GenTable plus its
 * GenTableColumn rows) and the editable GenConfigForm with its nested FieldConfig list. Each list
 * overload has a single-item counterpart that handles one column.
 */
package com.talvero.codegen.converter;

import com.talvero.codegen.model.entity.GenTable;
import com.talvero.codegen.model.entity.GenTableColumn;
import com.talvero.codegen.model.form.GenConfigForm;

import java.util.List;

/**
 * 代码生成配置转换器
 */
public interface CodegenConverter {

    GenConfigForm toGenConfigForm(GenTable genTable, List<GenTableColumn> fieldConfigs);

    List<GenConfigForm.FieldConfig> toGenTableColumnForm(List<GenTableColumn> fieldConfigs);

    GenConfigForm.FieldConfig toGenTableColumnForm(GenTableColumn genTableColumn);

    GenTable toGenTable(GenConfigForm formData);

    List<GenTableColumn> toGenTableColumn(List<GenConfigForm.FieldConfig> fieldConfigs);

    GenTableColumn toGenTableColumn(GenConfigForm.FieldConfig fieldConfig);
}
