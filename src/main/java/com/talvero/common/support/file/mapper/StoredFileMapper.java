/*
 * MyBatis-Plus mappers giving generic CRUD for stored-file rows and, through the nested mapper,
 * their ownership reference rows.
 */
package com.talvero.common.support.file.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.common.support.file.model.entity.StoredFile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StoredFileMapper extends BaseMapper<StoredFile> {

    @Mapper
    public interface References extends BaseMapper<StoredFile.Reference> {
    }
}
