/*
 * Thrown when an optimistic-lock revision check fails, with a fixed refresh-and-retry message.
 */
package com.talvero.common.exception;

/**
 * 数据已被他人修改（乐观锁冲突）
 */
public class ConflictException extends RuntimeException {

    public ConflictException() {
        super("数据已被修改，请刷新后重试");
    }
}
