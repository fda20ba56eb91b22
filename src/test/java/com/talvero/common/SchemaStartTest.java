/*
 * Checks how the schema is handled when the application starts. The context this class runs in
 * must already hold the seed rows, the admin's ROOT grant and foreign keys. Separate contexts
 * started through TestDatabase on freshly recreated databases must be refused when the database is
 * uninitialised or a forbidden auto-table setting is given, and with a JDBC scheduler they must
 * create the Quartz tables. SchemaGuard.inspect and the SchemaConfig scheduler checks are also
 * called directly with a DataSource, outside any start.
 */
package com.talvero.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.TestDatabase;
import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.mybatis.SchemaConfig;
import com.talvero.common.mybatis.SchemaGuard;

import java.math.BigDecimal;
import java.util.List;

import javax.sql.DataSource;

import org.dromara.autotable.annotation.AutoColumn;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** J2 and J3: the first start creates and seeds the database; later starts check it. */
class SchemaStartTest extends IntegrationTest {

    /**
     * Points at the database of this class's own context, which the first test expects to be
     * created and seeded already.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void firstStartCreatesAndSeedsTheDatabase() {
        // Both seed revision ids must be present; contains also accepts any further revision rows.
        assertThat(jdbc.queryForList("SELECT id FROM frame_data_revision", String.class))
                .contains("platform-initialized", "form-initialized");
        // Backticks quote the key and value column names as MySQL identifiers.
        assertThat(jdbc.queryForObject("SELECT `value` FROM frame_config WHERE `key` = 'system.title'", String.class))
                .isNotBlank();
        // Exactly one joined row means admin holds ROOT once; a duplicated grant would count 2 and
        // a missing one 0.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM account_user u JOIN account_user_role ur ON ur.user_id = u.id"
                + " JOIN account_role r ON r.id = ur.role_id WHERE u.username = 'admin' AND r.code = 'ROOT'", Long.class)).isEqualTo(1L);
        // DATABASE() limits the count to the current schema, so foreign keys in other schemas on
        // the same server are not counted; at least one must exist.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.table_constraints WHERE table_schema = DATABASE()"
                + " AND constraint_type = 'FOREIGN KEY'", Long.class)).isPositive();
    }

    @Test
    void startsOnAnUninitialisedDatabaseOrWithAForbiddenSettingAreRefused() {
        // Recreating the database leaves it with no seeded schema, so the start below has nothing
        // to find.
        TestDatabase.recreate("talvero_empty");
        // The start is expected to throw, so close runs only if it wrongly succeeds;
        // hasStackTraceContaining also matches a message wrapped inside context-start exceptions.
        assertThatThrownBy(() -> TestDatabase.start("talvero_empty", "--features.workflow=false").close())
                .hasStackTraceContaining("FASS 数据库未完成初始化");
        // The same empty database, this time with a setting the platform refuses; the refusal is
        // matched by its message.
        assertThatThrownBy(() -> TestDatabase.start("talvero_empty", "--auto-table.auto-drop-column=true").close())
                .hasStackTraceContaining("平台不允许 auto-table.auto-drop-column=true");
    }

    /** A decimal field that leaves its length and scale to the column. */
    @TableName("schema_amount")
    static class Amount {
        /**
         * Declares decimal without length or scale, while the table below uses DECIMAL(10,2);
         * inspect must not report that difference.
         */
        @AutoColumn(type = "decimal")
        BigDecimal amount;
    }

    @Test
    void theModelCheckSkipsDecimalBoundsLeftUnset() {
        // IF NOT EXISTS lets a table left behind by a failed earlier run be reused.
        jdbc.execute("CREATE TABLE IF NOT EXISTS schema_amount (amount DECIMAL(10,2))");
        // There is no assertion: the test passes only if inspect returns without throwing.
        SchemaGuard.inspect(List.of(Amount.class), jdbc.getDataSource());
        // Reached only when inspect passed; after a failure the table stays, which the IF NOT
        // EXISTS above tolerates on the next run.
        jdbc.execute("DROP TABLE schema_amount");
    }

    @Test
    void jdbcSchedulerCreatesTheQuartzTablesAndChecksThem() {
        // A separate database, so the scheduler tables never touch the schema of this class's own
        // context.
        TestDatabase.recreate("talvero_quartz");
        // try-with-resources closes the started context even when an assertion inside fails.
        try (ConfigurableApplicationContext context = TestDatabase.start("talvero_quartz",
                "--auto-table.enable=true", "--features.scheduler=jdbc", "--features.workflow=false")) {
            DataSource dataSource = context.getBean(DataSource.class);
            // The doubled backslash becomes \_ in SQL, which escapes the underscore that LIKE
            // would otherwise treat as a one-character wildcard; eleven QRTZ_ tables are expected.
            assertThat(new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM information_schema.tables"
                    + " WHERE table_schema = DATABASE() AND table_name LIKE 'QRTZ\\_%'", Long.class)).isEqualTo(11L);
            // The check of a separate scheduler program: the Quartz structure passes, its own tables are named.
            SchemaConfig.synchronizeQuartz(dataSource, false);
            // Unlike the synchronizeQuartz call with false, this check with true fails, and its
            // message names scheduler_job as missing.
            assertThatThrownBy(() -> SchemaConfig.checkScheduler(dataSource, true))
                    .hasMessageContaining("调度表不存在：scheduler_job");
        }
    }
}
