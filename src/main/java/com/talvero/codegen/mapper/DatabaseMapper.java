/*
 * Declares lookups of database metadata: a page of tables filtered by TableQuery, the columns of
 * one named table, and that table's metadata. It extends BaseMapper without an entity type.
 */
package com.talvero.codegen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.codegen.model.query.TableQuery;
import com.talvero.codegen.model.vo.ColumnMetaVO;
import com.talvero.codegen.model.vo.TableMetaVO;
import com.talvero.codegen.model.vo.TablePageVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 数据库元数据查询 Mapper
 */
@Mapper
public interface DatabaseMapper extends BaseMapper {

    Page<TablePageVO> getTablePage(Page<TablePageVO> page, TableQuery tableQuery);

    List<ColumnMetaVO> getTableColumns(String tableName);

    TableMetaVO getTableMetadata(String tableName);
}
