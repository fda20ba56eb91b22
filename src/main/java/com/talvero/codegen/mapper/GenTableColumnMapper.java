package com.talvero.codegen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.codegen.model.entity.GenTableColumn;

import org.apache.ibatis.annotations.Mapper;

/**
 * 代码生成 - 表字段 Mapper
 */
@Mapper
public interface GenTableColumnMapper extends BaseMapper<GenTableColumn> {
}
