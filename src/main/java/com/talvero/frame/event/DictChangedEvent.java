package com.talvero.frame.event;

/**
 * 字典变更事件
 */
public record DictChangedEvent(String dictCode) {
}
