/*
 * Maps code-generation settings in both directions between the stored table and column entities
 * and the single GenConfigForm that carries them, and is registered as the Spring bean for
 * CodegenConverter. Reading builds a form from a GenTable plus its column list. Saving splits a
 * form back into a GenTable through toGenTable and a column list through toGenTableColumn. Each
 * list method calls its single-object overload once per element, so null handling for elements
 * sits in one place.
 */
package com.talvero.codegen.converter;

import com.talvero.codegen.model.entity.GenTable;
import com.talvero.codegen.model.entity.GenTableColumn;
import com.talvero.codegen.model.form.GenConfigForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CodegenConverterImpl implements CodegenConverter {

    @Override
    public GenConfigForm toGenConfigForm(GenTable genTable, List<GenTableColumn> fieldConfigs) {
        // The result is null only when both inputs are null. A null table with columns still gives
        // a form that holds just the field configs, and a table with null columns gives a form
        // whose fieldConfigs is null.
        if (genTable == null && fieldConfigs == null) {
            return null;
        }

        GenConfigForm genConfigForm = new GenConfigForm();
        if (genTable != null) {
            genConfigForm.setTableName(genTable.getTableName());
            genConfigForm.setRevision(genTable.getRevision());
            genConfigForm.setBusinessName(genTable.getBusinessName());
            genConfigForm.setModuleName(genTable.getModuleName());
            genConfigForm.setPackageName(genTable.getPackageName());
            genConfigForm.setEntityName(genTable.getEntityName());
            genConfigForm.setPageType(genTable.getPageType());
            genConfigForm.setRemoveTablePrefix(genTable.getRemoveTablePrefix());
            genConfigForm.setId(genTable.getId());
            genConfigForm.setParentPermissionId(genTable.getParentPermissionId());
        }
        // This runs even when genTable is null, and the resulting list keeps the input order and
        // length.
        genConfigForm.setFieldConfigs(toGenTableColumnForm(fieldConfigs));

        return genConfigForm;
    }

    @Override
    public List<GenConfigForm.FieldConfig> toGenTableColumnForm(List<GenTableColumn> fieldConfigs) {
        // A null list maps to null rather than to an empty list, while an empty list maps to a new
        // empty list.
        if (fieldConfigs == null) {
            return null;
        }

        // The list is sized to the input so it never has to grow. A null element becomes a null
        // entry rather than being skipped, so positions match the input.
        List<GenConfigForm.FieldConfig> list = new ArrayList<>(fieldConfigs.size());
        for (GenTableColumn genTableColumn : fieldConfigs) {
            list.add(toGenTableColumnForm(genTableColumn));
        }

        return list;
    }

    @Override
    public GenConfigForm.FieldConfig toGenTableColumnForm(GenTableColumn genTableColumn) {
        if (genTableColumn == null) {
            return null;
        }

        GenConfigForm.FieldConfig fieldConfig = new GenConfigForm.FieldConfig();
        fieldConfig.setId(genTableColumn.getId());
        fieldConfig.setColumnName(genTableColumn.getColumnName());
        fieldConfig.setColumnType(genTableColumn.getColumnType());
        fieldConfig.setFieldName(genTableColumn.getFieldName());
        fieldConfig.setFieldSort(genTableColumn.getFieldSort());
        fieldConfig.setFieldType(genTableColumn.getFieldType());
        fieldConfig.setFieldComment(genTableColumn.getFieldComment());
        fieldConfig.setIsShowInList(genTableColumn.getIsShowInList());
        fieldConfig.setIsShowInForm(genTableColumn.getIsShowInForm());
        fieldConfig.setIsShowInQuery(genTableColumn.getIsShowInQuery());
        fieldConfig.setIsRequired(genTableColumn.getIsRequired());
        // The two sides hold the length in different numeric types, so it is converted with
        // intValue here and with longValue on the way back. The null check avoids calling intValue
        // on null and leaves the form's length unset.
        if (genTableColumn.getMaxLength() != null) {
            fieldConfig.setMaxLength(genTableColumn.getMaxLength().intValue());
        }
        fieldConfig.setFormType(genTableColumn.getFormType());
        fieldConfig.setQueryType(genTableColumn.getQueryType());
        fieldConfig.setDictType(genTableColumn.getDictType());

        return fieldConfig;
    }

    @Override
    public GenTable toGenTable(GenConfigForm formData) {
        // Only table-level settings are copied here. The form's fieldConfigs are not read and must
        // be converted separately with toGenTableColumn.
        if (formData == null) {
            return null;
        }

        GenTable genTable = new GenTable();

        // Id and revision come back from the form unchanged, so a round trip through
        // toGenConfigForm keeps them.
        genTable.setId(formData.getId());
        genTable.setRevision(formData.getRevision());
        genTable.setTableName(formData.getTableName());
        genTable.setPackageName(formData.getPackageName());
        genTable.setModuleName(formData.getModuleName());
        genTable.setEntityName(formData.getEntityName());
        genTable.setBusinessName(formData.getBusinessName());
        genTable.setParentPermissionId(formData.getParentPermissionId());
        genTable.setPageType(formData.getPageType());
        genTable.setRemoveTablePrefix(formData.getRemoveTablePrefix());
        return genTable;
    }

    @Override
    public List<GenTableColumn> toGenTableColumn(List<GenConfigForm.FieldConfig> fieldConfigs) {
        // This mirrors the list overload above: null gives null, and null elements give null
        // entries in the same positions.
        if (fieldConfigs == null) {
            return null;
        }

        List<GenTableColumn> list = new ArrayList<>(fieldConfigs.size());
        for (GenConfigForm.FieldConfig fieldConfig : fieldConfigs) {
            list.add(toGenTableColumn(fieldConfig));
        }

        return list;
    }

    @Override
    public GenTableColumn toGenTableColumn(GenConfigForm.FieldConfig fieldConfig) {
        if (fieldConfig == null) {
            return null;
        }

        GenTableColumn genTableColumn = new GenTableColumn();

        genTableColumn.setId(fieldConfig.getId());
        genTableColumn.setColumnName(fieldConfig.getColumnName());
        genTableColumn.setColumnType(fieldConfig.getColumnType());
        // A null length leaves the entity's length unset, while a set one such as 255 becomes 255L
        // through longValue.
        if (fieldConfig.getMaxLength() != null) {
            genTableColumn.setMaxLength(fieldConfig.getMaxLength().longValue());
        }
        genTableColumn.setFieldName(fieldConfig.getFieldName());
        genTableColumn.setFieldSort(fieldConfig.getFieldSort());
        genTableColumn.setFieldType(fieldConfig.getFieldType());
        genTableColumn.setFieldComment(fieldConfig.getFieldComment());
        genTableColumn.setFormType(fieldConfig.getFormType());
        genTableColumn.setQueryType(fieldConfig.getQueryType());
        genTableColumn.setIsShowInList(fieldConfig.getIsShowInList());
        genTableColumn.setIsShowInForm(fieldConfig.getIsShowInForm());
        genTableColumn.setIsShowInQuery(fieldConfig.getIsShowInQuery());
        genTableColumn.setIsRequired(fieldConfig.getIsRequired());
        genTableColumn.setDictType(fieldConfig.getDictType());

        return genTableColumn;
    }
}
