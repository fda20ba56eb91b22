/*
 * Purges rows past their retention age from the user action table, then the data audit table. Each
 * table is cleared in rounds of up to 1000 oldest rows, stopping after 50 rounds, a short round or
 * about two seconds, and pending then records per table whether rows older than the cutoff remain.
 */
package com.talvero.trace.service;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LogRetention {

    private final JdbcTemplate jdbc;
    @Value("${trace.retention.user-action-days:90}") private int userActionDays;
    @Value("${trace.retention.data-audit-days:365}") private int dataAuditDays;
    @Getter
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();

    public void cleanup() {
        cleanup("trace_user_action", userActionDays);
        cleanup("trace_data_audit", dataAuditDays);
    }

    private void cleanup(String table, int days) {
        if (days < 0) throw new IllegalArgumentException("日志保留天数不能为负数");
        // Zero days turns purging off for that table: nothing is deleted and its pending entry is
        // removed.
        if (days == 0) { pending.remove(table); return; }
        var cutoff = LocalDateTime.now().minusDays(days);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        // One call deletes at most 50,000 rows per table; the deadline is checked only after a
        // round, so a started round finishes.
        for (int batch = 0; batch < 50; batch++) {
            // 保留天数边界统一为 create_at >= cutoff。
            List<String> ids = jdbc.queryForList("SELECT id FROM " + table + " WHERE create_at < ? ORDER BY create_at LIMIT 1000", String.class, cutoff);
            int deleted = ids.isEmpty() ? 0 : jdbc.update("DELETE FROM " + table + " WHERE id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.stream().sorted().toArray());
            if (deleted < 1000 || System.nanoTime() >= deadline) break;
        }
        pending.put(table, Boolean.TRUE.equals(jdbc.queryForObject("SELECT EXISTS(SELECT 1 FROM " + table + " WHERE create_at < ?)", Boolean.class, cutoff)));
    }
}
