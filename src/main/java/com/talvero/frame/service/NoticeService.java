/*
 * Notice service on MyBatis-Plus IService. Managers page, load, save, update, delete, publish and
 * revoke notices, while users read details, previews and their own notice page. Writes report a
 * boolean; reads return view objects or pages.
 */
package com.talvero.frame.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.frame.model.entity.Notice;
import com.talvero.frame.model.form.NoticeForm;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.NoticeDetailVO;
import com.talvero.frame.model.vo.NoticePageVO;
import com.talvero.frame.model.vo.UserNoticePageVO;

/**
 * 通知公告服务类
 */
public interface NoticeService extends IService<Notice> {

    IPage<NoticePageVO> getNoticePage(NoticeQuery queryParams);

    NoticeForm getNoticeFormData(String id);

    boolean saveNotice(NoticeForm formData);

    /**
     * Takes the id separately from the form, which also has an id of its own.
     */
    boolean updateNotice(String id, NoticeForm formData);

    /**
     * @param ids 通知ID，多个以英文逗号分隔
     */
    boolean deleteNotices(String ids);

    boolean publishNotice(String id);

    boolean revokeNotice(String id);

    /**
     * 当前用户查看通知详情，并标记为已读
     */
    NoticeDetailVO getNoticeDetail(String id);

    NoticeDetailVO getNoticePreview(String id);

    IPage<UserNoticePageVO> getMyNoticePage(NoticeQuery queryParams);
}
