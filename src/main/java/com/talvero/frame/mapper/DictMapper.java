/*
 * Adds a paged dictionary listing, filtered by DictQuery, to the generic CRUD on Dict rows.
 */
package com.talvero.frame.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.frame.model.entity.Dict;
import com.talvero.frame.model.query.DictQuery;
import com.talvero.frame.model.vo.DictPageVO;

import org.apache.ibatis.annotations.Mapper;

/**
 * 字典表数据库访问层
 */
@Mapper
public interface DictMapper extends BaseMapper<Dict> {

    /**
     * The page argument carries current page and size and comes back filled with the results.
     */
    Page<DictPageVO> getDictPage(Page<DictPageVO> page, DictQuery query);
}
