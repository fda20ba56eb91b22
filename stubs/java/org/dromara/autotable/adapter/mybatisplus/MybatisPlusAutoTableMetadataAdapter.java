// Small replacement for auto-table's MyBatis-Plus adapter, which no registry serves (auto-table 2.5.12 ships none).
package org.dromara.autotable.adapter.mybatisplus;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.lang.reflect.Field;

import org.dromara.autotable.core.AutoTableMetadataAdapter;

/**
 * Table and column names from @TableName / @TableField / @TableId (backticks stripped),
 * @TableField(exist = false) fields ignored, @TableId fields primary. Null means auto-table's
 * own default.
 */
public class MybatisPlusAutoTableMetadataAdapter implements AutoTableMetadataAdapter {

    @Override
    public String getTableName(Class<?> clazz) {
        TableName tableName = clazz.getAnnotation(TableName.class);
        return tableName == null ? null : unquote(tableName.value());
    }

    @Override
    public String getColumnName(Class<?> clazz, Field field) {
        TableId tableId = field.getAnnotation(TableId.class);
        if (tableId != null) {
            return unquote(tableId.value());
        }
        TableField tableField = field.getAnnotation(TableField.class);
        return tableField == null ? null : unquote(tableField.value());
    }

    @Override
    public Boolean isIgnoreField(Field field, Class<?> clazz) {
        TableField tableField = field.getAnnotation(TableField.class);
        return tableField != null && !tableField.exist() ? Boolean.TRUE : null;
    }

    @Override
    public Boolean isPrimary(Field field, Class<?> clazz) {
        return field.isAnnotationPresent(TableId.class) ? Boolean.TRUE : null;
    }

    private static String unquote(String name) {
        String value = name.replace("`", "").trim();
        return value.isEmpty() ? null : value;
    }
}
