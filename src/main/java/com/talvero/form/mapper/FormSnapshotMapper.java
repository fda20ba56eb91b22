/*
 * Exposes only the inherited MyBatis-Plus BaseMapper CRUD operations for FormSnapshot rows.
 */
package com.talvero.form.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.form.model.entity.FormSnapshot;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FormSnapshotMapper extends BaseMapper<FormSnapshot> {
}
