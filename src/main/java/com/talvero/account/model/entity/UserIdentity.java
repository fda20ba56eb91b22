/*
 * Links one external account to a local user in account_user_identity. The first unique index maps
 * each external account id within a provider to only one local user. The second gives each local
 * user at most one identity per provider. Deleting the user cascades to its identity rows.
 */
package com.talvero.account.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.BaseEntity;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 用户外部统一身份实体类
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@TableIndexes({
        @TableIndex(name = "uk_provider_account", type = IndexTypeEnum.UNIQUE, fields = {"provider", "providerAccountId"}),
        @TableIndex(name = "uk_user_provider", type = IndexTypeEnum.UNIQUE, fields = {"userId", "provider"})
})
@TableConstraints("CONSTRAINT `fk_identity_user` FOREIGN KEY (`user_id`) REFERENCES `account_user` (`id`) ON DELETE CASCADE")
@TableName("account_user_identity")
public class UserIdentity extends BaseEntity {

    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "本地用户ID，角色与数据权限归属此用户")
    private String userId;

    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "具体认证源标识，如oidc-main、wechat-mini-main、github")
    private String provider;

    // Up to 255 characters, and unique only together with provider, so equal ids under different
    // providers can coexist.
    @AutoColumn(type = "varchar", length = 255, notNull = true, comment = "来源方账号ID：OIDC sub、微信OpenID或平台用户ID")
    private String providerAccountId;

    // Nullable, like the avatar and last-login columns below, so an identity can be saved without
    // them.
    @AutoColumn(type = "varchar", length = 128, notNull = false, comment = "外部账号展示名，不参与身份匹配")
    private String displayName;

    @AutoColumn(type = "varchar", length = 512, notNull = false, comment = "外部账号头像，不覆盖本地资料")
    private String avatarUrl;

    @AutoColumn(type = "datetime", notNull = false, comment = "最近一次通过该外部账号登录的时间")
    private LocalDateTime lastLoginTime;
}
