package com.talvero.frame.event;

/**
 * 通知变更事件
 *
 * @param noticeId 通知 ID
 * @param action   变更类型
 */
public record NoticeChangedEvent(String noticeId, String action) {
}
