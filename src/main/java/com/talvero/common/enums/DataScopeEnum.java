/*
 * Data-permission scopes, each with a numeric code from 1 to 5 and a display label.
 */
package com.talvero.common.enums;

import com.talvero.common.base.IBaseEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 数据权限范围
 */
@Getter
@AllArgsConstructor
public enum DataScopeEnum implements IBaseEnum<Integer> {

    ALL(1, "所有数据"),
    ORG_AND_SUB(2, "组织及子组织数据"),
    ORG(3, "本组织数据"),
    SELF(4, "本人数据"),
    CUSTOM(5, "自定义组织数据");

    private final Integer value;
    private final String label;

    /**
     * Searches by code in a loop. An unknown code or null returns null; for example, 5 gives
     * CUSTOM and 6 gives null.
     */
    public static DataScopeEnum getByValue(Integer value) {
        for (DataScopeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
