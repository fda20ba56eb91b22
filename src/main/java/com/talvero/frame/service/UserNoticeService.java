/*
 * Extends the MyBatis-Plus IService for user notices with two operations: a no-argument readAll
 * that returns a success flag, and a page query that takes a caller-built Page plus a notice
 * query.
 */
package com.talvero.frame.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.frame.model.entity.UserNotice;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.UserNoticePageVO;

/**
 * <p>
 * 用户通知服务类
 * </p>
 *
 */
public interface UserNoticeService extends IService<UserNotice> {

    boolean readAll();

    IPage<UserNoticePageVO> getMyNoticePage(Page<UserNoticePageVO> page, NoticeQuery queryParams);
}
