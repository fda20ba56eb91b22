/*
 * Serves user action data: a paged list built by the mapper, a daily page view and unique visitor
 * trend, and a cached visit summary. getVisitTrend lists every day of the range, asks the mapper
 * for the whole range in one query and fills days without data with zero, so the date, PV and UV
 * lists always have equal length. The summary is held in a one-entry cache for 60 seconds.
 */
package com.talvero.trace.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.exception.BusinessException;
import com.talvero.trace.mapper.UserActionMapper;
import com.talvero.trace.model.dto.VisitCountDTO;
import com.talvero.trace.model.entity.UserAction;
import com.talvero.trace.model.query.UserActionQuery;
import com.talvero.trace.model.vo.UserActionPageVO;
import com.talvero.trace.model.vo.VisitOverviewVO;
import com.talvero.trace.model.vo.VisitTrendVO;
import com.talvero.trace.service.UserActionService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 用户行为 服务实现类
 * </p>
 *
 */
@Service
public class UserActionServiceImpl extends ServiceImpl<UserActionMapper, UserAction> implements UserActionService {

    @Override
    public Page<UserActionPageVO> getPage(UserActionQuery queryParams) {
        // Page number and size come from the query, which is also passed whole to the mapper.
        return baseMapper.getPage(
                new Page<>(queryParams.getPageNum(),queryParams.getPageSize()),
                queryParams
        );
    }

    /**
     * 获取访问趋势
     *
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return 日期范围内的PV/UV统计数据
     */
    @Override
    public VisitTrendVO getVisitTrend(LocalDate startDate, LocalDate endDate) {
        // 验证日期范围
        if (startDate == null || endDate == null || startDate.isAfter(endDate) || ChronoUnit.DAYS.between(startDate, endDate) >= 366)
            throw new BusinessException("统计日期范围须为 1 至 366 天");


        // 创建VO对象
        VisitTrendVO trendVO = new VisitTrendVO();

        // 创建日期列表
        List<String> dates = new ArrayList<>();
        // The check above allows 1 to 366 days inclusive: ends 365 days apart give 366 dates, 366
        // apart fail, equal dates give one.
        LocalDate currentDate = startDate;
        while (!currentDate.isAfter(endDate)) {
            dates.add(currentDate.toString());
            currentDate = currentDate.plusDays(1);
        }
        // The query below runs from midnight of the start day up to midnight after the end day, so
        // the whole end day counts.
        trendVO.setDates(dates);

        // 查询数据库获取PV/UV数据
        List<VisitCountDTO> visitCounts = baseMapper.getVisitCounts(dates.get(0) + " 00:00:00", endDate.plusDays(1) + " 00:00:00");

        // 转换为Map便于查询
        Map<String, VisitCountDTO> dateCountMap = visitCounts.stream().collect(Collectors.toMap(VisitCountDTO::getDate, a->a));

        // 构建PV和UV列表
        List<Integer> pvList = new ArrayList<>(dates.size());
        List<Integer> uvList = new ArrayList<>(dates.size());

        // Days are matched by LocalDate.toString text (yyyy-MM-dd), so the mapper's date key must
        // use that form; unmatched days get 0.
        for (String date : dates) {
            VisitCountDTO dataCount = dateCountMap.get(date);
            pvList.add(dataCount == null ? 0: dataCount.getCount().intValue());
            // UV here is the mapper's IP count for the day.
            uvList.add(dataCount == null ? 0: dataCount.getIpCount().intValue());
        }

        trendVO.setPvList(pvList);
        trendVO.setUvList(uvList);

        return trendVO;
    }

    /**
     * Holds the single overview entry; it is rebuilt from the mapper only after 60 seconds have
     * passed since it was written.
     */
    private final Cache<String, VisitOverviewVO> visitStats = Caffeine.newBuilder().maximumSize(1)
                    .expireAfterWrite(Duration.ofSeconds(60)).build();
    @Override
    public VisitOverviewVO getVisitStats() {
        // Caffeine computes the value on a miss and makes concurrent callers for the same key wait
        // for it, so the mapper query runs once per expiry.
        return visitStats.get("overview", ignored -> baseMapper.getVisitStats());
    }
}
