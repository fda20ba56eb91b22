/*
 * Link row in account_user_org that assigns a user to an organization. The unique index blocks
 * duplicate user-organization pairs, and because it leads with userId it also serves lookups by
 * user. The separate orgId index covers lookups by organization, which the composite index cannot
 * serve. Both foreign keys lack ON DELETE, so a linked user or organization cannot be deleted
 * first.
 */
package com.talvero.account.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 用户组织关联实体
 *
 */

@Data
@EqualsAndHashCode(callSuper = true)
@TableIndexes(
    value = {
        @TableIndex(name = "uk_account_user_org_pair", type = IndexTypeEnum.UNIQUE, fields = {"userId", "orgId"}),
        @TableIndex(name = "ix_user_org_org", type = IndexTypeEnum.NORMAL, fields = "orgId")
    }
)
@TableConstraints({
    "CONSTRAINT `fk_user_org_user` FOREIGN KEY (`user_id`) REFERENCES `account_user` (`id`)",
    "CONSTRAINT `fk_user_org_org` FOREIGN KEY (`org_id`) REFERENCES `account_org` (`id`)"
})
@TableName("account_user_org")
public class UserOrg extends BaseEntity {

    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "用户主键")
    private String userId;

    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "组织主键")
    private String orgId;

}
