/*
 * Manages notices from draft to publication and handles how each user reads them. Drafts are
 * created and edited through toNotice, and their attachments are synced through an optional
 * FileBinding. Publishing and revoking lock the notice row, change its state and then publish a
 * NoticeChangedEvent; publishing also rebuilds the recipient rows in the user-notice table first.
 * After the transaction commits, onNoticeChanged pushes a realtime message to those recipients.
 * Published notices must be revoked before they can be edited or deleted, and opening a notice's
 * detail marks the reader's recipient row as read.
 */
package com.talvero.frame.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.support.file.service.FileBinding;
import com.talvero.common.support.realtime.RealtimePublisher;
import com.talvero.common.util.Uuid7;
import com.talvero.frame.converter.NoticeConverter;
import com.talvero.frame.enums.NoticePublishStatusEnum;
import com.talvero.frame.enums.NoticeTargetEnum;
import com.talvero.frame.event.NoticeChangedEvent;
import com.talvero.frame.mapper.NoticeMapper;
import com.talvero.frame.mapper.UserNoticeMapper;
import com.talvero.frame.model.entity.Notice;
import com.talvero.frame.model.entity.UserNotice;
import com.talvero.frame.model.form.NoticeForm;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.NoticeDetailVO;
import com.talvero.frame.model.vo.NoticePageVO;
import com.talvero.frame.model.vo.UserNoticePageVO;
import com.talvero.frame.service.NoticeService;
import com.talvero.frame.service.UserNoticeService;
import com.talvero.trace.service.DataAuditService;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * (Notice)服务实现类
 */
@Service
@RequiredArgsConstructor
public class NoticeServiceImpl extends ServiceImpl<NoticeMapper, Notice> implements NoticeService {

    private final NoticeConverter noticeConverter;
    private final UserNoticeService userNoticeService;
    private final ApplicationEventPublisher events;
    private final RealtimePublisher realtime;
    private final UserNoticeMapper userNoticeMapper;
    private final DataAuditService audits;
    private final ObjectProvider<FileBinding> files;

    /**
     * The binding is looked up again on each call. When no FileBinding bean exists, this throws,
     * so saving, editing and deleting notices are all refused.
     */
    private FileBinding fileBinding() {
        FileBinding binding = files.getIfAvailable();
        if (binding == null) {
            throw new BusinessException("当前宿主未启用附件服务，请通过 Web API 保存或删除通知");
        }
        return binding;
    }

    /**
     * Deletes recipient rows in chunks of 500 ids, ordered by id. Each pass runs the query again
     * from the start, because the previous chunk is already gone. The loop stops once a chunk
     * comes back short: 1200 rows go as 500, 500, 200, and exactly 1000 rows need a final empty
     * pass.
     */
    private void deleteRecipients(List<String> noticeIds) {
        List<String> ids;
        do {
            ids = userNoticeMapper.selectList(new LambdaQueryWrapper<UserNotice>()
                            .select(BaseEntity::getId)
                            .in(UserNotice::getNoticeId, noticeIds)
                            .orderByAsc(BaseEntity::getId)
                            .last("LIMIT 500"))
                    .stream().map(BaseEntity::getId).toList();
            if (!ids.isEmpty()) {
                userNoticeService.removeByIds(ids);
            }
        } while (ids.size() == 500);
    }

    /**
    * (Notice)分页列表
    *
    * @param queryParams 查询参数
    * @return (Notice)分页列表
    */
    @Override
    public IPage<NoticePageVO> getNoticePage(NoticeQuery queryParams) {
        // The page number and size come from the query; the filtering itself is done by the
        // mapper's getNoticePage.
        return this.baseMapper.getNoticePage(
                new Page<>(queryParams.getPageNum(), queryParams.getPageSize()),
                queryParams
        );
    }

    /**
    * 获取(Notice)表单数据
    *
    * @param id (Notice)ID
    * @return (Notice)表单实体对象
    */
    @Override
    public NoticeForm getNoticeFormData(String id) {
        Notice entity = this.getById(id);
        if (entity == null) {
            throw new BusinessException("通知公告不存在");
        }
        return noticeConverter.toForm(entity);
    }

    /**
    * 添加(Notice)
    *
    * @param formData (Notice)表单实体对象
    * @return 操作结果
    */
    @Override
    @Transactional
    public boolean saveNotice(NoticeForm formData) {
        // Validation and the target rules run before an id is assigned, so invalid forms never
        // reach the attachment sync.
        Notice entity = toNotice(formData);
        // The id is assigned before the sync because the attachments are bound under this id.
        entity.setId(Uuid7.next());
        // New notices start at revision 0, the value later passed to checkRevision on edit.
        entity.setRevision(0L);
        entity.setUserId(SecurityUtils.getUserId());
        // Attachments referenced in the content are synced before the insert, under the
        // "frame-notice" owner type.
        fileBinding().sync("frame-notice", entity.getId(), List.of(), entity.getContent());
        boolean result = this.save(entity);
        if (!result) {
            throw new BusinessException("通知保存失败");
        }
        return true;
    }

    /**
    * 修改(Notice)
    *
    * @param formData (Notice)表单实体对象
    * @return 操作结果
    */
    @Override
    @Transactional
    public boolean updateNotice(String id,NoticeForm formData) {
        // The row stays locked until the transaction ends, so an edit cannot interleave with a
        // publish or revoke of the same notice.
        Notice previous = lockedNotice(id);
        if (NoticePublishStatusEnum.PUBLISHED.getValue().equals(previous.getState())) {
            throw new BusinessException("已发布通知请先撤回再修改");
        }
        // The revision sent back by the form is checked against the locked row before any
        // attachment or row write.
        previous.checkRevision(formData.getRevision());

        Notice entity = toNotice(formData);
        // The id from the path is used, not any id carried by the form.
        entity.setId(id);
        fileBinding().sync("frame-notice", id, List.of(), entity.getContent());

        // An update that affects no row is reported as a conflict, not as false.
        boolean result = this.updateById(entity);
        if(!result){
            throw new ConflictException();
        }
        return true;
    }

    /**
     * Shared by save and update. More than 1000 target users is rejected (1000 passes, 1001
     * fails). A SPECIFIED target with a null or empty list is rejected. An ALL target has its list
     * cleared to null, so a leftover list is not stored.
     */
    private Notice toNotice(NoticeForm form) {
        if (form.getTargetUsers() != null && form.getTargetUsers().size() > 1000) throw new BusinessException("接收人最多 1000 项");
        if (NoticeTargetEnum.SPECIFIED.getValue().equals(form.getTarget()) && CollectionUtil.isEmpty(form.getTargetUsers())) {
            throw new BusinessException("推送指定用户不能为空");
        }
        Notice notice = noticeConverter.toEntity(form);
        if (NoticeTargetEnum.ALL.getValue().equals(form.getTarget())) notice.setTargetUsers(null);
        return notice;
    }

    private Notice lockedNotice(String id) {
        Notice notice = getOne(new LambdaQueryWrapper<Notice>()
                .eq(BaseEntity::getId, id).last("FOR UPDATE"));
        if (notice == null) throw new BusinessException("通知公告不存在");
        return notice;
    }

    /**
    * 删除(Notice)，支持批量删除
    *
    * @param ids 待删除的(Notice)ID，多个以英文逗号,分割
    * @return 操作结果
    */
    @Override
    @Transactional
    public boolean deleteNotices(String ids) {
        // 校验删除数据是否为空
        if (StrUtil.isBlank(ids)) {
            throw new BusinessException("删除的通知公告数据为空");
        }
        // Duplicates are removed before the size limit is checked, so "a,b,a" becomes [a, b] and
        // counts as 2.
        List<String> idList = Arrays.stream(ids.split(",")).distinct().toList();
        if (idList.size() > 1000) throw new BusinessException("每批最多删除 1000 条通知");
        // Locks all the listed rows in id order, so overlapping batches take their locks in the
        // same order. Ids that match no row are simply absent and do not fail the check.
        List<Notice> notices = list(new LambdaQueryWrapper<Notice>()
                .in(BaseEntity::getId, idList)
                .orderByAsc(BaseEntity::getId)
                .last("FOR UPDATE"));
        if (notices.stream().anyMatch(notice -> NoticePublishStatusEnum.PUBLISHED.getValue().equals(notice.getState()))) {
            throw new BusinessException("已发布通知请先撤回再删除");
        }
        // Recipients are removed first, then attachments, then the notice rows themselves.
        deleteRecipients(idList);
        fileBinding().clear("frame-notice", idList);
        return this.removeByIds(idList);
    }

    /**
     * 发布通知公告
     *
     * @param id 通知公告ID
     * @return 是否成功
     */
    @Override
    @Transactional
    public boolean publishNotice(String id) {
        Notice notice = lockedNotice(id);
        if (NoticePublishStatusEnum.PUBLISHED.getValue().equals(notice.getState())) {
            throw new BusinessException("通知公告已发布");
        }
        String target = notice.getTarget();
        List<String> targetUsers = notice.getTargetUsers();
        // The stored row is checked again, since its target or list may differ from what the form
        // allowed.
        if (NoticeTargetEnum.SPECIFIED.getValue().equals(target) && CollectionUtil.isEmpty(targetUsers)) {
            throw new BusinessException("推送指定用户不能为空");
        }
        notice.setState(NoticePublishStatusEnum.PUBLISHED.getValue());
        // The publisher replaces the stored author id.
        notice.setUserId(SecurityUtils.getUserId());
        notice.setPublishTime(LocalDateTime.now());

        boolean publishResult = this.updateById(notice);
        if (publishResult) {
            // Recipient rows left from an earlier publish (for example, before a revoke) are
            // removed before the current set is inserted. Non-SPECIFIED targets pass null and
            // leave recipient selection to the mapper.
            deleteRecipients(List.of(id));
            int count = userNoticeMapper.addRecipients(id,
                    NoticeTargetEnum.SPECIFIED.getValue().equals(target) ? targetUsers : null);
            // The audit entry records the inserted recipient count returned by addRecipients.
            audits.record("frame_user_notice", id, "Added", null,
                    Map.of("noticeId", id, "recipientCount", count));
            // Delivery happens in onNoticeChanged only after this transaction commits.
            events.publishEvent(new NoticeChangedEvent(id, "published"));
        }

        return publishResult;
    }

    @Override
    @Transactional
    public boolean revokeNotice(String id) {
        Notice notice = lockedNotice(id);
        if (!NoticePublishStatusEnum.PUBLISHED.getValue().equals(notice.getState())) {
            throw new BusinessException("通知公告未发布或已撤回");
        }
        // Recipient rows are kept on revoke, so the after-commit push can still find who to
        // notify.
        notice.setState(NoticePublishStatusEnum.REVOKED.getValue());
        notice.setRevokeTime(LocalDateTime.now());
        boolean revokeResult = this.updateById(notice);
        if (revokeResult) {
            events.publishEvent(new NoticeChangedEvent(id, "revoked"));
        }
        return revokeResult;
    }

    /**
     * 获取通知公告详情
     *
     * @param id 通知公告ID
     * @return NoticeDetailVO
     */
    @Override
    public NoticeDetailVO getNoticeDetail(String id) {
        String userId = SecurityUtils.getUserId();

        // The mapper receives the current user's id; a null result covers both a missing notice
        // and one the user may not see.
        NoticeDetailVO detail = this.baseMapper.getNoticeDetail(id, userId);
        if (detail == null) {
            throw new BusinessException("通知不存在或无权查看");
        }

        // 标记为已读
        userNoticeService.update(new LambdaUpdateWrapper<UserNotice>()
                .eq(UserNotice::getNoticeId, id)
                .eq(UserNotice::getUserId, userId)
                .eq(UserNotice::getIsRead, 0)
                .set(UserNotice::getIsRead, 1)
                .set(UserNotice::getReadTime, LocalDateTime.now())
        );
        // The read-flag update matches only rows with isRead = 0, so the first read time is kept
        // and later views change nothing.
        return detail;
    }

    /**
     * Runs only after the publishing or revoking transaction commits; a rollback means no message
     * is sent. sendBatches pulls recipients through the (after, limit) callback, which pages
     * findRecipientsAfter from a cursor.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onNoticeChanged(NoticeChangedEvent event) {
        realtime.sendBatches("notice.changed",
                Map.of("noticeId", event.noticeId(), "action", event.action()),
                (after, limit) -> userNoticeMapper.findRecipientsAfter(event.noticeId(), after, limit));
    }

    /**
     * 获取通知公告详情预览
     *
     * @param id 通知公告ID
     * @return NoticeDetailVO
     */
    @Override
    public NoticeDetailVO getNoticePreview(String id) {
        // Unlike getNoticeDetail, this passes no user id and marks nothing as read.
        NoticeDetailVO detail = this.baseMapper.getNoticePreview(id);
        if (detail == null) {
            throw new BusinessException("通知不存在");
        }
        return detail;
    }

    @Override
    public IPage<UserNoticePageVO> getMyNoticePage(NoticeQuery queryParams) {
        String userId = SecurityUtils.getUserId();
        // Any userId already in the query is overwritten with the current user's id, and the
        // caller's query object is changed in place.
        queryParams.setUserId(userId);
        return userNoticeService.getMyNoticePage(
                new Page<>(queryParams.getPageNum(), queryParams.getPageSize()),
                queryParams
        );
    }

}
