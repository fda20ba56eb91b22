/*
 * Serves UserAction rows: the inherited MyBatis-Plus CRUD, a paged listing filtered by
 * UserActionQuery, visit counts between two dates and a single visit overview.
 */
package com.talvero.trace.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.trace.model.dto.VisitCountDTO;
import com.talvero.trace.model.entity.UserAction;
import com.talvero.trace.model.query.UserActionQuery;
import com.talvero.trace.model.vo.UserActionPageVO;
import com.talvero.trace.model.vo.VisitOverviewVO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UserActionMapper extends BaseMapper<UserAction> {

    Page<UserActionPageVO> getPage(Page<UserActionPageVO> pageParam, UserActionQuery query);

    /**
     * Both bounds are plain strings, bound under the names startDate and endDate for the mapping
     * statement.
     */
    List<VisitCountDTO> getVisitCounts(@Param("startDate") String startDate, @Param("endDate") String endDate);

    VisitOverviewVO getVisitStats();

}
