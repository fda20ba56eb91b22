/*
 * Declares MapStruct conversions between Notice and NoticeForm. Unmapped targets are errors, so
 * toForm must find a source for every form property and toEntity must map or ignore every Notice
 * property; new fields on either side need handling here.
 */
package com.talvero.frame.converter;

import com.talvero.frame.model.entity.Notice;
import com.talvero.frame.model.form.NoticeForm;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

/**
 * 通知公告对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface NoticeConverter {

    /**
     * Copies every NoticeForm property out of the entity, revision and targetUsers included.
     */
    NoticeForm toForm(Notice entity);

    /**
     * Audit, publish-state and extra fields are never set from form input.
     */
    @Mapping(target = "createAt", ignore = true)
    @Mapping(target = "updateAt", ignore = true)
    @Mapping(target = "createBy", ignore = true)
    @Mapping(target = "updateBy", ignore = true)
    @Mapping(target = "isDelete", ignore = true)
    @Mapping(target = "remark", ignore = true)
    @Mapping(target = "extend", ignore = true)
    @Mapping(target = "sortNumber", ignore = true)
    @Mapping(target = "isEnable", ignore = true)
    @Mapping(target = "state", ignore = true)
    @Mapping(target = "userId", ignore = true)
    @Mapping(target = "publishTime", ignore = true)
    @Mapping(target = "revokeTime", ignore = true)
    Notice toEntity(NoticeForm form);

}
