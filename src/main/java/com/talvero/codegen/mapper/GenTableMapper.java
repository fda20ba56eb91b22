package com.talvero.codegen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.codegen.model.entity.GenTable;

import org.apache.ibatis.annotations.Mapper;

/**
 * 代码生成 Mapper
 */
@Mapper
public interface GenTableMapper extends BaseMapper<GenTable> {
}
