/*
 * Gives generic MyBatis-Plus CRUD access to DataRevision rows, with no custom queries.
 */
package com.talvero.frame.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.frame.model.entity.DataRevision;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataRevisionMapper extends BaseMapper<DataRevision> {
}
