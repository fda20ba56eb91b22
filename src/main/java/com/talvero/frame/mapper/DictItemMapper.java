/*
 * Reads dictionary items both as option lists for one dictionary and as paged, filtered rows, on
 * top of generic CRUD.
 */
package com.talvero.frame.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.frame.model.entity.DictItem;
import com.talvero.frame.model.query.DictItemQuery;
import com.talvero.frame.model.vo.DictItemOptionVO;
import com.talvero.frame.model.vo.DictItemPageVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 字典项表数据库访问层
 */
@Mapper
public interface DictItemMapper extends BaseMapper<DictItem> {

    /**
     * Keyed by dictionary code, not by the item's dictId column.
     */
    List<DictItemOptionVO> getDictItems(String dictCode);

    Page<DictItemPageVO> getDictItemPage(Page<DictItemPageVO> page, DictItemQuery query);
}
