package com.talvero.frame.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.EditEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 字典表实体类
 */
@TableConstraints({
        "CONSTRAINT `uq_dict_code` UNIQUE (`code`)"
})
@TableName("frame_dict")
@Data
@EqualsAndHashCode(callSuper = true)
public class Dict extends EditEntity {

    /**
     * 字典名称
     */
    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "字典名称")
    private String name;

    /**
     * 字典编码
     */
    @AutoColumn(type = "varchar", length = 50, notNull = true, comment = "字典编码")
    @TableField("code")
    private String dictCode;

}
