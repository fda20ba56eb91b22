/*
 * Inserts one user action and one data audit on each side of its retention cut, runs cleanup once
 * and checks that only the older row of each pair is gone. The ages, 91 against 89 days for
 * actions and 366 against 364 for audits, put the expected cuts at 90 and 365 days. Each row sits
 * a day away from its cut, so the test holds while the clock moves on during the run.
 */
package com.talvero.trace;

import static org.assertj.core.api.Assertions.assertThat;

import com.talvero.IntegrationTest;
import com.talvero.common.util.Uuid7;
import com.talvero.trace.service.LogRetention;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J31: the cleanup deletes the trace rows older than their retention days and keeps the rest. */
class LogRetentionTest extends IntegrationTest {

    @Autowired
    LogRetention retention;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void cleanupDeletesOnlyExpiredRows() {
        LocalDateTime now = LocalDateTime.now();
        String oldAction = action(now.minusDays(91));
        String keptAction = action(now.minusDays(89));
        String oldAudit = audit(now.minusDays(366));
        String keptAudit = audit(now.minusDays(364));

        retention.cleanup();

        // Only this test's own ids are asked for, so rows from other tests do not affect the
        // result.
        assertThat(jdbc.queryForList("SELECT id FROM trace_user_action WHERE id IN (?, ?)", String.class, oldAction, keptAction))
                .containsExactly(keptAction);
        assertThat(jdbc.queryForList("SELECT id FROM trace_data_audit WHERE id IN (?, ?)", String.class, oldAudit, keptAudit))
                .containsExactly(keptAudit);
        // Once this cleanup has run, getPending is expected to report false for both tables.
        assertThat(retention.getPending()).containsEntry("trace_user_action", false).containsEntry("trace_data_audit", false);
    }

    private String action(LocalDateTime at) {
        String id = Uuid7.next();
        // Only the columns the test needs are filled in; create_at carries the age that cleanup
        // judges.
        jdbc.update("INSERT INTO trace_user_action (id, module, action_type, title, create_at) VALUES (?, 9, 9, 'J31', ?)", id, at);
        return id;
    }

    private String audit(LocalDateTime at) {
        String id = Uuid7.next();
        jdbc.update("INSERT INTO trace_data_audit (id, table_name, entity_state, create_at) VALUES (?, 'j31', 'Added', ?)", id, at);
        return id;
    }
}
