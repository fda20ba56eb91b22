/*
 * Links one user to one role in account_user_role. The unique index on userId and roleId rejects
 * the same pair twice. The two foreign keys stop a link from pointing at a missing user or role.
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
 * 用户角色关联
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@TableIndex(name = "uk_userid_roleid", type = IndexTypeEnum.UNIQUE, fields = {"userId", "roleId"})
@TableConstraints({
        "CONSTRAINT `fk_user_role_user` FOREIGN KEY (`user_id`) REFERENCES `account_user` (`id`)",
        "CONSTRAINT `fk_user_role_role` FOREIGN KEY (`role_id`) REFERENCES `account_role` (`id`)"
})
@TableName(value = "account_user_role")
public class UserRole extends BaseEntity {

    // No ON DELETE: deleteUsers removes these rows before the user rows.
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "用户ID")
    private String userId;

    // Must name an existing account_role row; because the foreign key has no ON DELETE clause,
    // deleting a role that still has links fails.
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "角色ID")
    private String roleId;
}
