/*
 * Link row in account_role_org that joins one role to one organization and takes its common
 * columns from BaseEntity. The unique index on roleId and orgId rejects a second row for the same
 * pair. The two foreign keys require both ids to exist, and with no ON DELETE clause a role or
 * organization that still has links cannot be deleted.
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
 * <p>
 * 角色组织关联
 * </p>
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@TableIndex(name = "uk_roleid_orgid", type = IndexTypeEnum.UNIQUE, fields = {"roleId", "orgId"})
@TableConstraints({
        "CONSTRAINT `fk_role_org_role` FOREIGN KEY (`role_id`) REFERENCES `account_role` (`id`)",
        "CONSTRAINT `fk_role_org_org` FOREIGN KEY (`org_id`) REFERENCES `account_org` (`id`)"
})
@TableName(value = "account_role_org")
public class RoleOrg extends BaseEntity {

    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "角色ID")
    private String roleId;

    // Both ids are required and capped at 36 characters.
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "组织ID")
    private String orgId;
}
