/*
 * Maps the account_org table. Each row is one organisation node with a name, a code, its parent
 * link and its ancestor path. The indexes reject a duplicate code at the database and speed up
 * finding a node's children by parentId.
 */
package com.talvero.account.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.EditEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 组织实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableIndexes({
        // Unique at the database level, so a second org with the same code fails on insert or
        // update even if no earlier check catches it.
        @TableIndex(name = "uk_org_code", type = IndexTypeEnum.UNIQUE, fields = {"code"}),
        @TableIndex(name = "ix_org_parent", type = IndexTypeEnum.NORMAL, fields = {"parentId"})
})
@TableName("account_org")
public class Org extends EditEntity {

    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "组织名称")
    private String name;

    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "组织编号")
    private String code;

    // "0" marks a root; never null, because the tree is grouped by it.
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "父组织ID")
    private String parentId;

    // Comma-separated ancestor ids such as "0,a,b"; each level adds 37 characters.
    @AutoColumn(type = "varchar", length = 2000, notNull = true, comment = "树路径")
    private String treePath;
}
