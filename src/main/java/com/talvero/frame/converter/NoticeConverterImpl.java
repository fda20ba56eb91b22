/*
 * Spring bean implementing NoticeConverter with field copies, returning null for null input. Both
 * directions copy id, revision, title, content, type, level, target and targetUsers. toEntity
 * leaves the publish state, publisher and times unset.
 */
package com.talvero.frame.converter;

import com.talvero.frame.model.entity.Notice;
import com.talvero.frame.model.form.NoticeForm;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

@Component
public class NoticeConverterImpl implements NoticeConverter {

    @Override
    public NoticeForm toForm(Notice entity) {
        if (entity == null) {
            return null;
        }
        NoticeForm noticeForm = new NoticeForm();
        noticeForm.setRevision(entity.getRevision());
        noticeForm.setId(entity.getId());
        noticeForm.setTitle(entity.getTitle());
        noticeForm.setContent(entity.getContent());
        noticeForm.setType(entity.getType());
        noticeForm.setLevel(entity.getLevel());
        noticeForm.setTarget(entity.getTarget());
        // Copied into a new ArrayList, so later changes to one list do not reach the other. A null
        // list stays null instead of becoming empty.
        if (entity.getTargetUsers() != null) {
            noticeForm.setTargetUsers(new ArrayList<>(entity.getTargetUsers()));
        }
        return noticeForm;
    }

    /**
     * Audit fields, state, userId, publishTime, revokeTime, sortNumber, isEnable, remark and
     * extend stay at their defaults on the new entity.
     */
    @Override
    public Notice toEntity(NoticeForm form) {
        if (form == null) {
            return null;
        }
        Notice notice = new Notice();
        notice.setId(form.getId());
        notice.setRevision(form.getRevision());
        notice.setTitle(form.getTitle());
        notice.setContent(form.getContent());
        notice.setType(form.getType());
        notice.setLevel(form.getLevel());
        notice.setTarget(form.getTarget());
        // Same copy as in toForm, so the saved entity never shares a list with the incoming form.
        if (form.getTargetUsers() != null) {
            notice.setTargetUsers(new ArrayList<>(form.getTargetUsers()));
        }
        return notice;
    }
}
