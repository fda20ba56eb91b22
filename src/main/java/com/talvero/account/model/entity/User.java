/*
 * Maps the account_user table: a unique login name, optional profile fields, a password hash and
 * an auth version. Because of the unique index on username, a duplicate insert fails at the
 * database.
 */
package com.talvero.account.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.base.EditEntity;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 用户实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableIndex(name = "uk_user_username", type = IndexTypeEnum.UNIQUE, fields = {"username"})
@TableName("account_user")
public class User extends EditEntity {

    // Phone sign-up writes "phone_" plus 32 hex characters, so the column must hold at least 38.
    @AutoColumn(type = "varchar", length = 64, notNull = true, comment = "用户名")
    private String username;

    // 50 characters, the same limit UserForm validates, so an accepted form value always fits.
    @AutoColumn(type = "varchar", length = 50, notNull = false, comment = "昵称")
    private String nick;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "姓名")
    private String name;

    @AutoColumn(type = "date", notNull = false, comment = "出生日期")
    private LocalDate birthday;

    // 20 characters, matching UserForm's @Size limit.
    @AutoColumn(type = "varchar", length = 20, notNull = false, comment = "手机号")
    private String phone;

    // UserForm only accepts these three exact codes; import and export translate them to and from
    // display labels.
    @AutoColumn(type = "varchar", length = 16, notNull = false, comment = "性别（Unknown/Male/Female）")
    private String gender;

    @AutoColumn(type = "varchar", length = 255, notNull = false, comment = "头像地址")
    private String avatar;

    // 128 characters, matching UserForm's @Size limit.
    @AutoColumn(type = "varchar", length = 128, notNull = false, comment = "邮箱")
    private String mail;

    // Null for users created by phone sign-up, who have no password.
    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "密码（哈希）")
    private String password;

    // Inserts never set it, so the column default of 0 is required.
    @AutoColumn(type = "bigint", notNull = true, defaultValue = "0", comment = "认证版本，变更后旧会话失效")
    private Long authVersion;
}
