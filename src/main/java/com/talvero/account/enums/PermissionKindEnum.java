/*
 * Permission kinds, each pairing a one-letter code with a display label; MyBatis-Plus stores and
 * reads the column through the code marked EnumValue.
 */
package com.talvero.account.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;
import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 权限类型
 *
 */
@Getter
@AllArgsConstructor
public enum PermissionKindEnum implements IBaseEnum<String> {

    CATALOG("C", "目录"),
    MENU("M", "菜单"),
    EXTERNAL("E", "外链"),
    BUTTON("B", "按钮");

    @EnumValue
    private final String value;
    private final String label;

}
