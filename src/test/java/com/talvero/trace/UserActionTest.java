/*
 * Records four actions under one operator name through OperationLogPort: three today from two IPs
 * and one yesterday. It then checks the page, a three-day visit trend and the overview. The counts
 * follow PV as rows and UV as distinct IPs per day, so today has 3 and 2 and yesterday has 1 and
 * 1. The overview numbers assume no other rows were recorded today or yesterday.
 */
package com.talvero.trace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.common.enums.ActionTypeEnum;
import com.talvero.common.enums.LogModuleEnum;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.log.OperationLog;
import com.talvero.common.log.OperationLogPort;
import com.talvero.trace.model.query.UserActionQuery;
import com.talvero.trace.model.vo.UserActionPageVO;
import com.talvero.trace.model.vo.VisitOverviewVO;
import com.talvero.trace.model.vo.VisitTrendVO;
import com.talvero.trace.service.UserActionService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J29: recorded user actions show in the page, the visit trend and the overview. */
class UserActionTest extends IntegrationTest {

    @Autowired
    OperationLogPort operationLog;
    @Autowired
    UserActionService actions;

    @Test
    void recordedActionsAreListedAndCounted() {
        LocalDateTime now = LocalDateTime.now();
        record("10.29.0.1", now, 1);
        record("10.29.0.1", now, 1);
        record("10.29.0.2", now, 0);
        record("10.29.0.1", now.minusDays(1), 1);

        UserActionQuery query = new UserActionQuery();
        query.setKeywords("j29-operator");
        List<UserActionPageVO> page = actions.getPage(query).getRecords();
        // The operator keyword matches all four recorded actions, the failed one and yesterday's
        // included.
        assertThat(page).hasSize(4);
        assertThat(page.get(0).getModule()).isEqualTo(LogModuleEnum.FRAME);
        assertThat(page.get(0).getActionType()).isEqualTo(ActionTypeEnum.UPDATE);
        // Both the status 1 and status 0 rows are listed, so the page does not filter on status.
        assertThat(page).extracting(UserActionPageVO::getStatus).containsOnly(0, 1);
        query.setCreateAt(List.of(now.toLocalDate(), now.toLocalDate()));
        // A date range from today to today keeps the three rows recorded today and drops
        // yesterday's.
        assertThat(actions.getPage(query).getTotal()).isEqualTo(3);

        LocalDate today = now.toLocalDate();
        VisitTrendVO trend = actions.getVisitTrend(today.minusDays(2), today);
        // The trend covers every day from start to end inclusive, so a two-day span gives three
        // dates.
        assertThat(trend.getDates()).containsExactly(today.minusDays(2).toString(), today.minusDays(1).toString(), today.toString());
        assertThat(trend.getPvList()).containsExactly(0, 1, 3);
        assertThat(trend.getUvList()).containsExactly(0, 1, 2);
        // A start after the end is refused with a BusinessException.
        assertThatThrownBy(() -> actions.getVisitTrend(today, today.minusDays(1))).isInstanceOf(BusinessException.class);

        VisitOverviewVO overview = actions.getVisitStats();
        assertThat(overview.getTodayPvCount()).isEqualTo(3);
        assertThat(overview.getTodayUvCount()).isEqualTo(2);
        // The growth rate is (today - yesterday) / yesterday: for PV (3 - 1) / 1 = 2, and for UV
        // (2 - 1) / 1 = 1.
        assertThat(overview.getPvGrowthRate()).isEqualByComparingTo(new BigDecimal(2));
        assertThat(overview.getUvGrowthRate()).isEqualByComparingTo(BigDecimal.ONE);
        // The total counts every day and every test's rows, so only a lower bound of the four
        // recorded here holds.
        assertThat(overview.getTotalPvCount()).isGreaterThanOrEqualTo(4);
    }

    /**
     * The time passed as the last argument becomes the action's time, which lets one row land on
     * yesterday; the IP and status vary per call.
     */
    private void record(String ip, LocalDateTime at, int status) {
        operationLog.record(new OperationLog(LogModuleEnum.FRAME, ActionTypeEnum.UPDATE, "修改配置", null, null,
                "j29-operator", "/api/v1/configs/1", "PUT", ip, null, null, null, null, null, status, null, 12, at));
    }
}
