/*
 * Turns request sort strings of the form "property,direction" into MyBatis-Plus OrderItems. Each
 * property is mapped to its column through an allow-list. A null array means no sorting; otherwise
 * one to three distinct, well-formed entries are required, or an IllegalArgumentException is
 * thrown.
 */
package com.talvero.common.mybatis;

import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QuerySort {
    private static final int MAX_SORT_ITEMS = 3;

    private QuerySort() {
    }

    public static List<OrderItem> parse(String[] sorts, Map<String, String> allowedProperties) {
        List<OrderItem> orderItems = new ArrayList<>();
        if (sorts == null) {
            return orderItems;
        }
        // Null and empty differ: null yields an empty list, while an empty array or more than
        // three items is rejected.
        if (sorts.length == 0 || sorts.length > MAX_SORT_ITEMS) {
            throw new IllegalArgumentException("排序规则应为 1 至 3 项");
        }
        Set<String> sortedProperties = new HashSet<>();
        for (String sort : sorts) {
            // The -1 limit keeps trailing empty parts, so "name," yields two parts with an empty
            // direction and fails below, and "a,b,c" yields three parts and fails too. A null
            // entry also fails.
            String[] sortItem = sort == null ? new String[0] : sort.split(",", -1);
            // The direction match is case-sensitive: "ASC" is rejected.
            if (sortItem.length != 2 || !"asc".equals(sortItem[1]) && !"desc".equals(sortItem[1])) {
                throw new IllegalArgumentException("排序格式应为 字段,asc 或 字段,desc");
            }
            String property = sortItem[0];
            String column = allowedProperties.get(property);
            if (column == null) {
                throw new IllegalArgumentException("不支持的排序字段：" + property);
            }
            // A repeated property is rejected even when the second entry uses the other direction.
            if (!sortedProperties.add(property)) {
                throw new IllegalArgumentException("排序字段重复：" + property);
            }
            orderItems.add("asc".equals(sortItem[1]) ? OrderItem.asc(column) : OrderItem.desc(column));
        }
        return orderItems;
    }
}
