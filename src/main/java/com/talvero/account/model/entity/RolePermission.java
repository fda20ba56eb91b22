/*
 * Link row in account_role_permission that grants one permission to one role. The unique index on
 * roleId and permissionId rejects a duplicate grant. The foreign keys require both ids to exist in
 * account_role and account_permission, and without an ON DELETE clause a linked role or permission
 * cannot be deleted while the grant remains.
 */
package com.talvero.account.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.BaseEntity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 角色菜单关联实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@TableIndex(name = "uk_roleid_permissionid", type = IndexTypeEnum.UNIQUE, fields = {"roleId", "permissionId"})
@TableConstraints({
        "CONSTRAINT `fk_role_permission_role` FOREIGN KEY (`role_id`) REFERENCES `account_role` (`id`)",
        "CONSTRAINT `fk_role_permission_permission` FOREIGN KEY (`permission_id`) REFERENCES `account_permission` (`id`)"
})
@TableName(value = "account_role_permission")
public class RolePermission extends BaseEntity {

    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "角色ID")
    private String roleId;

    // Must hold an existing account_permission id, which the second foreign key enforces.
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "菜单ID")
    private String permissionId;

}
