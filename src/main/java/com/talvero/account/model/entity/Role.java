/*
 * Maps the account_role table. Code and name each have a unique index, so no two roles may share
 * either one.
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
 * 角色实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableIndexes({
        @TableIndex(name = "uk_role_code", type = IndexTypeEnum.UNIQUE, fields = {"code"}),
        @TableIndex(name = "uk_role_name", type = IndexTypeEnum.UNIQUE, fields = {"name"})
})
@TableName("account_role")
public class Role extends EditEntity {

    // "ROOT" and "GUEST" are reserved codes the code relies on.
    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "角色编码")
    private String code;

    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "角色名称")
    private String name;

    // RolePageVO gets a label for this number from DataScopeEnum; a value the enum lacks leaves
    // that label null.
    @AutoColumn(type = "tinyint", notNull = true, comment = "数据权限(1-所有数据 2-组织及子组织数据 3-本组织数据 4-本人数据 5-自定义组织数据)")
    private Integer dataScope;
}
