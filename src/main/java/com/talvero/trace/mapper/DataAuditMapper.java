/*
 * Gives DataAudit rows the inherited MyBatis-Plus CRUD methods plus a batch insert for many
 * entities at once.
 */
package com.talvero.trace.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.trace.model.entity.DataAudit;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataAuditMapper extends BaseMapper<DataAudit> {

    int insertBatch(@Param("list") List<DataAudit> entities);

}
