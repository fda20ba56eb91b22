package com.talvero.frame.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.talvero.frame.model.entity.Config;

import org.apache.ibatis.annotations.Mapper;

/**
 * 系统配置表数据库访问层
 */
@Mapper
public interface ConfigMapper extends BaseMapper<Config>{
}
