package com.talvero.workflow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.workflow.model.entity.FormReference;

import org.apache.ibatis.annotations.Mapper;

/**
 * Form reference mapper.
 */
@Mapper
public interface FormReferenceMapper extends BaseMapper<FormReference> {

    /**
     * Delete all form references of one owner.
     *
     * @param ownerType owner type
     * @param ownerId   owner business primary key
     * @return number of rows deleted
     */
    int deleteOwner(String ownerType, String ownerId);
}
