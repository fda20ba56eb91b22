/*
 * Holds one description per thread through a ThreadLocal, and get returns null when the current
 * thread has none.
 */
package com.talvero.common.context;

/**
 * 当前请求的操作说明（线程内）
 */
public final class ActionContext {

    private static final ThreadLocal<String> HOLDER = new ThreadLocal<>();

    private ActionContext() {
    }

    public static String get() {
        return HOLDER.get();
    }
}
