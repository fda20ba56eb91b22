/*
 * MyBatis-Plus mapper for FormDefinition. It adds to the inherited CRUD a paged listing.
 */
package com.talvero.form.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.query.FormDefinitionQuery;
import com.talvero.form.model.vo.FormDefinitionPageVO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FormDefinitionMapper extends BaseMapper<FormDefinition> {
    /**
     * Fills the given Page with FormDefinitionPageVO rows, filtered by the query object.
     */
    Page<FormDefinitionPageVO> getFormDefinitionPage(Page<FormDefinitionPageVO> page, FormDefinitionQuery formDefinitionQuery);
}
