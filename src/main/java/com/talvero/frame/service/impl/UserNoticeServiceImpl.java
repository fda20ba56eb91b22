/*
 * Works on the per-user recipient rows of notices. readAll marks every unread row of the current
 * user as read in a single mapper call and audits the change only when some row was affected.
 * getMyNoticePage passes its page and query straight to the mapper.
 */
package com.talvero.frame.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.frame.mapper.UserNoticeMapper;
import com.talvero.frame.model.entity.UserNotice;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.UserNoticePageVO;
import com.talvero.frame.service.UserNoticeService;
import com.talvero.trace.service.DataAuditService;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * (UserNotice)服务实现类
 */
@Service
@RequiredArgsConstructor
public class UserNoticeServiceImpl extends ServiceImpl<UserNoticeMapper, UserNotice> implements UserNoticeService {

    private final DataAuditService audits;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean readAll() {
        String userId = SecurityUtils.getUserId();
        LocalDateTime readTime = LocalDateTime.now();
        // markAllRead returns the number of rows changed, and every row changed shares the single
        // readTime taken above.
        int count = this.baseMapper.markAllRead(userId, readTime);
        // The audit is keyed by the user id, not a notice id, and stores the count of rows marked
        // read.
        if (count > 0) {
            audits.record("frame_user_notice", userId, "Modified", Map.of("isRead", 0), Map.of("isRead", 1, "count", count, "readTime", readTime));
        }
        // Returns false when the user had nothing unread.
        return count > 0;
    }

    @Override
    public IPage<UserNoticePageVO> getMyNoticePage(Page<UserNoticePageVO> page, NoticeQuery queryParams) {
        return this.baseMapper.getMyNoticePage(page, queryParams);
    }
}
