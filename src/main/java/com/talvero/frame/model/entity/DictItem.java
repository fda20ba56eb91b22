package com.talvero.frame.model.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.EditEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 字典项表实体类
 */
@TableConstraints({
        "CONSTRAINT `uq_dict_item_code` UNIQUE (`dict_id`, `code`)",
        "CONSTRAINT `fk_dict_item_dict` FOREIGN KEY (`dict_id`) REFERENCES `frame_dict` (`id`)"
})
@TableName("frame_dict_item")
@Data
@EqualsAndHashCode(callSuper = true)
public class DictItem extends EditEntity {

    /**
     * 字典项标签
     */
    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "字典项标签")
    @TableField("name")
    private String label;

    /**
     * 字典项值
     */
    @AutoColumn(type = "varchar", length = 50, notNull = false, comment = "字典项值")
    @TableField("code")
    private String value;

    /**
     * 字典主键
     */
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "字典主键")
    private String dictId;

    /**
     * 标签样式（primary/success/warning/danger/info，空为无样式）
     */
    @AutoColumn(type = "varchar", length = 50, notNull = false, comment = "标签样式（primary/success/warning/danger/info，空为无样式）")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String tagType;

    /**
     * 数值
     */
    @AutoColumn(type = "int", notNull = true, defaultValue = "0", comment = "数值")
    @TableField("value")
    private Integer numericValue;
    /**
     * 参数
     */
    @AutoColumn(type = "varchar", length = 1000, notNull = false, comment = "参数")
    private String param;

}
