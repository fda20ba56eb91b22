package com.talvero.trace.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.trace.model.entity.UserAction;
import com.talvero.trace.model.query.UserActionQuery;
import com.talvero.trace.model.vo.UserActionPageVO;
import com.talvero.trace.model.vo.VisitOverviewVO;
import com.talvero.trace.model.vo.VisitTrendVO;

import java.time.LocalDate;

/**
 * <p>
 * 用户行为 服务类
 * </p>
 *
 */
public interface UserActionService extends IService<UserAction> {


    /**
     * 访问日志分页列表
     *
     * @param queryParams 查询参数
     * @return {@link Page} 访问日志分页列表
     */
    Page<UserActionPageVO> getPage(UserActionQuery queryParams);

    /**
     * 获取访问趋势
     *
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return {@link VisitTrendVO}
     */
    VisitTrendVO getVisitTrend(LocalDate startDate, LocalDate endDate);

    /**
     * 获取访问统计
     *
     * @return {@link VisitOverviewVO}
     */
    VisitOverviewVO getVisitStats();
}
