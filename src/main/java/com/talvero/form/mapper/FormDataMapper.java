/*
 * MyBatis-Plus mapper for FormData rows. It has inherited CRUD plus one custom paged query.
 */
package com.talvero.form.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.form.model.entity.FormData;
import com.talvero.form.model.query.FormDataQuery;
import com.talvero.form.model.vo.FormDataVO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FormDataMapper extends BaseMapper<FormData> {
    /**
     * Returns one page of FormDataVO for the given formId, filtered by the query. The passed Page
     * supplies the paging parameters and holds the results.
     */
    Page<FormDataVO> getFormDataPage(Page<FormDataVO> page,
                                     String formId,
                                     FormDataQuery query);
}
