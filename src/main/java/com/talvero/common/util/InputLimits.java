/*
 * Rejects oversized user input with a BusinessException. text caps a string's length, and
 * structure walks nested Map and Collection values without recursion, bounding both nesting depth
 * and total node count.
 */
package com.talvero.common.util;

import com.talvero.common.exception.BusinessException;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;

/**
 * 输入规模上限
 */
public final class InputLimits {

    private static final int MAX_DEPTH = 32;

    private static final int MAX_NODES = 100_000;

    private InputLimits() {
    }

    /**
     * Null passes.
     */
    public static void text(String value, int maxChars) {
        // Counts UTF-16 units, so a character outside the Basic Multilingual Plane uses two of
        // maxChars.
        if (value != null && value.length() > maxChars) {
            throw new BusinessException("输入内容过长，最多 {} 个字符", maxChars);
        }
    }

    /**
     * Bounds the nesting depth and element count of nested Map/Collection values. Null passes.
     */
    public static void structure(Object value) {
        // Each stack entry pairs a value with its depth, the root being depth 0. Only Map values
        // are walked, never keys, and non-container leaves are skipped.
        Deque<Object[]> stack = new ArrayDeque<>();
        stack.push(new Object[]{value, 0});
        int nodes = 1;
        while (!stack.isEmpty()) {
            Object[] item = stack.pop();
            int depth = (Integer) item[1];
            Collection<?> children = item[0] instanceof Map<?, ?> map ? map.values()
                    : item[0] instanceof Collection<?> list ? list : null;
            if (children == null) {
                continue;
            }
            // Checked only on containers, so containers may sit at depths 0 to 31. Each push adds
            // one to the depth, so a map that contains itself ends here instead of looping.
            if (depth >= MAX_DEPTH) {
                throw new BusinessException("输入数据层级过深");
            }
            // Children are counted before any is pushed, so an oversized container is refused
            // without walking it.
            nodes += children.size();
            if (nodes > MAX_NODES) {
                throw new BusinessException("输入数据过大");
            }
            children.forEach(child -> stack.push(new Object[]{child, depth + 1}));
        }
    }
}
