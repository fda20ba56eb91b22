/*
 * Spring wiring for AutoTable schema sync, plus structural checks of the Quartz JDBC tables.
 * Bootstrap enables AutoTable over the listed packages, and platformEntities narrows the scanned
 * entities to tables the features allow. databaseCreation vets the auto-table properties at
 * startup. schemaPreflight runs before sync and schemaInitializer after it, in update mode only.
 * The Quartz structure is parsed from the bundled MySQL script and compared with
 * information_schema. Tables and indexes are created only when they are missing.
 */
package com.talvero.common.mybatis;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.config.FeatureProperties;
import com.talvero.extensions.ServiceExtension;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.dromara.autotable.adapter.mybatisplus.MybatisPlusAutoTableClassScanner;
import org.dromara.autotable.core.AutoTableClassScanner;
import org.dromara.autotable.core.callback.AutoTableFinishCallback;
import org.dromara.autotable.core.callback.AutoTableReadyCallback;
import org.dromara.autotable.springboot.EnableAutoTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;

public class SchemaConfig {
    private static final Logger log = LoggerFactory.getLogger(SchemaConfig.class);

    /**
     * Importing or enabling this nested class brings in both AutoTable scanning of these packages
     * and every bean declared in SchemaConfig.
     */
    @Import(SchemaConfig.class)
    @EnableAutoTable(basePackages = {
            "com.talvero.common.support.file.model.entity",
            "com.talvero.account.model",
            "com.talvero.frame.model",
            "com.talvero.trace.model",
            "com.talvero.codegen.model",
            "com.talvero.form.model",
            "com.talvero.workflow.model",
            "com.talvero.service",
            "com.talvero.business"
    })
    public static class Bootstrap {
    }

    /**
     * Marked primary so this scanner is chosen over any other AutoTableClassScanner bean.
     */
    @Bean
    @Primary
    public AutoTableClassScanner platformEntities(FeatureProperties features) {
        return new MybatisPlusAutoTableClassScanner() {
            @Override
            public Set<Class<?>> scan(String[] basePackages) {
                // Keeps only entities whose @TableName value features.includesTable accepts, so
                // disabled features get no tables.
                return super.scan(basePackages).stream()
                        .filter(entity -> features.includesTable(
                                entity.getAnnotation(TableName.class).value()))
                        .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Declared static, so Spring can call it without first creating a SchemaConfig instance.
     */
    @Bean
    public static SchemaGuard databaseCreation(Environment environment) {
        // AutoTable is off unless configured, and the mode defaults to "update"; any mode other
        // than update or validate stops startup.
        boolean enabled = environment.getProperty(
                "auto-table.enable", Boolean.class, Boolean.FALSE);
        String mode = environment.getProperty("auto-table.mode", "update");
        if (!Set.of("update", "validate").contains(mode)) {
            throw new IllegalArgumentException(
                    "Web API 结构同步仅允许 update/validate");
        }
        // If any destructive drop option or data-init option is set to true, startup fails instead
        // of running it.
        for (String key : Set.of(
                "auto-drop-table", "auto-drop-column", "auto-drop-index",
                "auto-drop-custom-index", "init-data.enable")) {
            if (environment.getProperty("auto-table." + key, Boolean.class, Boolean.FALSE)) {
                throw new IllegalArgumentException("平台不允许 auto-table." + key + "=true");
            }
        }
        // The guard receives whether sync is enabled and whether it may write, which is true only
        // in update mode.
        return new SchemaGuard(enabled, mode.equals("update"));
    }

    @Bean
    public AutoTableReadyCallback schemaPreflight(
            DataSource dataSource, FeatureProperties features,
            Environment environment) {
        // Runs SchemaGuard.inspect before every sync. In validate mode with the JDBC scheduler,
        // Quartz is checked but nothing is created, since initialize is false.
        return metadata -> {
            SchemaGuard.inspect(metadata, dataSource);
            if (features.getScheduler() == FeatureProperties.SchedulerStore.JDBC
                    && "validate".equals(environment.getProperty("auto-table.mode", "update"))) {
                synchronizeQuartz(dataSource, false);
            }
        };
    }

    /**
     * Registered only when auto-table.enable is "true", and it returns at once unless the mode is
     * update.
     */
    @Bean
    @ConditionalOnProperty(prefix = "auto-table", name = "enable", havingValue = "true")
    public AutoTableFinishCallback schemaInitializer(
            ObjectProvider<ServiceExtension> initializer,
            Environment environment, FeatureProperties features,
            DataSource dataSource) {
        return metadata -> {
            if (!"update".equals(environment.getProperty("auto-table.mode", "update"))) {
                return;
            }
            // getObject fails if no ServiceExtension bean exists. Constraints are synchronized
            // first, then Quartz tables are created, then the service's initialize runs last.
            ServiceExtension service = initializer.getObject();
            service.synchronizeConstraints(metadata);
            if (features.getScheduler() == FeatureProperties.SchedulerStore.JDBC) {
                synchronizeQuartz(dataSource, true);
            }
            service.initialize(metadata);
        };
    }

    /**
     * Confirms the scheduler_job and scheduler_log tables exist in the connection's catalog. When
     * jdbc is set, it also validates the Quartz schema without creating anything.
     */
    public static void checkScheduler(DataSource dataSource, boolean jdbc) {
        try (Connection connection = dataSource.getConnection()) {
            for (String table : new String[]{"scheduler_job", "scheduler_log"}) {
                try (ResultSet result = connection.getMetaData()
                        .getTables(connection.getCatalog(), null, table, new String[]{"TABLE"})) {
                    // A missing table throws its own IllegalStateException; the catch below only
                    // wraps SQLException, such as a failed connection.
                    if (!result.next()) {
                        throw new IllegalStateException("调度表不存在：" + table
                                + "；请在 Web API 选择 features.scheduler=memory/jdbc，"
                                + "并手动开启 auto-table.enable 初始化");
                    }
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("调度数据库不可用；请先由 Web API 初始化", exception);
        }
        if (jdbc) {
            synchronizeQuartz(dataSource, false);
        }
    }

    // Checks the Quartz tables and indexes against the bundled MySQL script; missing ones are created only when
    // initialize is set, existing tables are never altered.
    public static void synchronizeQuartz(DataSource dataSource, boolean initialize) {
        // LinkedHashMap keeps script order, so missing tables are created in the order the script
        // defines them.
        LinkedHashMap<String, String> tables = new LinkedHashMap<>();
        ArrayList<String> indexes = new ArrayList<>();
        try (
                InputStream resource = new ClassPathResource(
                        "org/quartz/impl/jdbcjobstore/tables_mysql_innodb.sql").getInputStream();
                Connection connection = dataSource.getConnection()
        ) {
            // Only MySQL is accepted, even when only validating, because the script and the
            // information_schema queries are MySQL-specific.
            if (!"MySQL".equals(connection.getMetaData().getDatabaseProductName())) {
                throw new IllegalStateException("Quartz JDBC 自动初始化仅支持 MySQL");
            }
            // Lines starting with # are blanked before the text is split on ";", so comments never
            // reach the statement checks.
            String script = new String(resource.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("(?m)^#.*$", "");
            for (String statement : script.split(";")) {
                String sql = statement.trim();
                // Each CREATE TABLE must match as a whole, with a QRTZ_ name and ENGINE=InnoDB;
                // the name becomes the map key.
                if (sql.startsWith("CREATE TABLE ")) {
                    Matcher table = Pattern.compile(
                            "(?s)CREATE TABLE (QRTZ_\\w+)\\s*\\(.*\\)\\s*ENGINE=InnoDB")
                            .matcher(sql);
                    if (!table.matches()) {
                        throw new IllegalStateException("无法识别 Quartz 官方表定义");
                    }
                    tables.put(table.group(1), sql);
                } else if (sql.startsWith("CREATE INDEX ")) {
                    indexes.add(sql);
                } else if (!sql.isEmpty()
                        && !sql.startsWith("DROP TABLE IF EXISTS QRTZ_")
                        && !sql.equalsIgnoreCase("commit")) {
                    throw new IllegalStateException("无法识别 Quartz 官方结构语句");
                }
            }
            // Exactly 11 tables and at least one index are expected; a changed script fails here
            // before the database is touched.
            if (tables.size() != 11 || indexes.isEmpty()) {
                throw new IllegalStateException("Quartz 官方结构不完整，需审查依赖升级");
            }
            ArrayList<String> missingTables = new ArrayList<>();
            // Tables already present are validated column by column; absent ones are only
            // collected here.
            for (var table : tables.entrySet()) {
                if (quartzTableExists(connection, table.getKey())) {
                    validateQuartzTable(connection, table.getKey(), table.getValue());
                } else {
                    missingTables.add(table.getKey());
                }
            }
            // Without initialize, any missing table fails the whole check and lists the table
            // names.
            if (!initialize && !missingTables.isEmpty()) {
                throw new IllegalStateException(
                        "Quartz JDBC 缺少表 " + missingTables
                                + "；请在 Web API 设置 features.scheduler=jdbc 并手动开启 auto-table.enable");
            }
            // Missing tables are created before the index pass, so their indexes are found empty
            // and added in the same run.
            try (Statement create = connection.createStatement()) {
                for (String table : missingTables) {
                    create.execute(tables.get(table));
                }
                for (String statement : indexes) {
                    Matcher index = Pattern.compile(
                            "CREATE INDEX (\\w+) ON (\\w+)\\(([^)]+)\\)")
                            .matcher(statement);
                    if (!index.matches()) {
                        throw new IllegalStateException("无法识别 Quartz 官方索引定义");
                    }
                    String name = index.group(1);
                    String table = index.group(2);
                    List<String> columns = indexColumns(connection, table, name);
                    // An absent index is created only when initializing. Otherwise its columns
                    // must equal the script's in order. An existing index with different columns
                    // fails even during initialization.
                    if (columns.isEmpty() && initialize) {
                        create.execute(statement);
                    } else if (!columns.equals(names(index.group(3)))) {
                        throw new IllegalStateException(
                                "Quartz 索引缺失或不匹配：" + table + "." + name);
                    }
                }
            }
            log.info("Quartz JDBC 结构检查完成 tables={} created={}；已有表及数据保留",
                    tables.size(), missingTables.size());
        } catch (IOException | SQLException exception) {
            throw new IllegalStateException("Quartz JDBC 结构初始化失败；检查 MySQL 权限、"
                    + "结构及文件占用，修复后可重新初始化", exception);
        }
    }

    /**
     * Looks the table up in the current schema via DATABASE(). An absent table returns false; a
     * present one with any engine other than InnoDB throws.
     */
    private static boolean quartzTableExists(
            Connection connection, String table) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT engine FROM information_schema.tables "
                        + "WHERE table_schema=DATABASE() AND table_name=?")) {
            query.setString(1, table);
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    return false;
                }
                if (!"InnoDB".equalsIgnoreCase(result.getString(1))) {
                    throw new IllegalStateException("Quartz 表必须使用 InnoDB：" + table);
                }
                return true;
            }
        }
    }

    private static void validateQuartzTable(
            Connection connection, String table, String definition) throws SQLException {
        // Matches one column line: name, type, optional VARCHAR length, NUMERIC precision and
        // scale, and nullability. Key lines do not match, so they are checked separately below.
        Matcher column = Pattern.compile(
                "(?m)^\\s*(\\w+)\\s+(VARCHAR\\((\\d+)\\)|BLOB|BIGINT(?:\\(\\d+\\))?|"
                        + "INTEGER|INT|SMALLINT(?:\\(\\d+\\))?|NUMERIC\\((\\d+),(\\d+)\\))"
                        + "\\s*(NOT NULL|NULL)?\\s*,?\\s*$")
                .matcher(definition);
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable "
                        + "FROM information_schema.columns WHERE table_schema=DATABASE() "
                        + "AND table_name=? AND column_name=?")) {
            while (column.find()) {
                String name = column.group(1);
                // Normalizes to MySQL data_type names: "BIGINT(13)" becomes "bigint", "INTEGER"
                // becomes "int", and "NUMERIC(13,4)" becomes "decimal", with 13 and 4 compared
                // against precision and scale.
                String type = column.group(2).replaceAll("\\(.*", "").toLowerCase(Locale.ROOT);
                if (type.equals("integer")) {
                    type = "int";
                }
                if (type.equals("numeric")) {
                    type = "decimal";
                }
                query.setString(1, table);
                query.setString(2, name);
                try (ResultSet result = query.executeQuery()) {
                    // Since && binds tighter than ||, each length or precision test applies only
                    // when its group matched. A column without NOT NULL in the script must report
                    // is_nullable "YES".
                    if (!result.next()
                            || !type.equals(result.getString(1))
                            || column.group(3) != null
                            && result.getLong(2) != Long.parseLong(column.group(3))
                            || column.group(4) != null
                            && (result.getInt(3) != Integer.parseInt(column.group(4))
                            || result.getInt(4) != Integer.parseInt(column.group(5)))
                            || !result.getString(5).equals(
                            "NOT NULL".equals(column.group(6)) ? "NO" : "YES")) {
                        throw new IllegalStateException(
                                "Quartz 字段不匹配：" + table + "." + name
                                        + "；请人工审查结构，禁止自动删改");
                    }
                }
            }
        }
        // Primary key columns must equal the PRIMARY index columns in sequence order.
        Matcher key = Pattern.compile("PRIMARY KEY \\(([^)]+)\\)")
                .matcher(definition);
        if (!key.find() || !indexColumns(connection, table, "PRIMARY")
                .equals(names(key.group(1)))) {
            throw new IllegalStateException("Quartz 主键不匹配：" + table);
        }
        // Only the first FOREIGN KEY in the definition is checked; a table without one is done.
        Matcher foreignKey = Pattern.compile(
                "FOREIGN KEY \\(([^)]+)\\)\\s*REFERENCES (\\w+)\\(([^)]+)\\)")
                .matcher(definition);
        if (!foreignKey.find()) {
            return;
        }
        List<String> expected = names(foreignKey.group(1));
        // Groups the imported keys by constraint name into uppercase "COLUMN:TABLE:COLUMN"
        // entries, in metadata row order.
        HashMap<String, List<String>> actual = new HashMap<>();
        try (ResultSet result = connection.getMetaData()
                .getImportedKeys(connection.getCatalog(), null, table)) {
            while (result.next()) {
                String name = result.getString("FK_NAME");
                actual.computeIfAbsent(name, unused -> new ArrayList<>())
                        .add(result.getString("FKCOLUMN_NAME").toUpperCase(Locale.ROOT)
                                + ":" + result.getString("PKTABLE_NAME").toUpperCase(Locale.ROOT)
                                + ":" + result.getString("PKCOLUMN_NAME").toUpperCase(Locale.ROOT));
            }
        }
        List<String> referenced = names(foreignKey.group(3));
        // Pairs the columns by position: "(A,B) REFERENCES T(C,D)" gives ["A:T:C", "B:T:D"].
        ArrayList<String> required = new ArrayList<>();
        for (int index = 0; index < expected.size(); index++) {
            required.add(expected.get(index) + ":" + foreignKey.group(2)
                    + ":" + referenced.get(index));
        }
        // Passes if any one of the table's foreign keys equals the required list exactly, order
        // included.
        if (actual.values().stream().noneMatch(required::equals)) {
            throw new IllegalStateException("Quartz 外键不匹配：" + table);
        }
    }

    /**
     * Returns the index columns in uppercase, ordered by seq_in_index, or an empty list when the
     * index does not exist. A prefix index, with sub_part set, throws.
     */
    private static List<String> indexColumns(
            Connection connection, String table, String index) throws SQLException {
        TreeMap<Integer, String> columns = new TreeMap<>();
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT seq_in_index,column_name,sub_part FROM information_schema.statistics "
                        + "WHERE table_schema=DATABASE() AND table_name=? AND index_name=? "
                        + "ORDER BY seq_in_index")) {
            query.setString(1, table);
            query.setString(2, index);
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    if (result.getObject(3) != null) {
                        throw new IllegalStateException(
                                "Quartz 索引不能使用字段前缀：" + table + "." + index);
                    }
                    columns.put(result.getInt(1),
                            result.getString(2).toUpperCase(Locale.ROOT));
                }
            }
        }
        return new ArrayList<>(columns.values());
    }

    /**
     * Splits a comma list, trims and uppercases each name, e.g. " a , b" gives ["A", "B"].
     */
    private static List<String> names(String value) {
        return Arrays.stream(value.split(",")).map(String::trim)
                .map(name -> name.toUpperCase(Locale.ROOT)).toList();
    }
}
