/*
 * Prepares the database in two phases: it adds missing table-level constraints declared on
 * registered entities, then seeds platform data and runs initializer hooks. Seeding runs in one
 * transaction that holds the account write lock and a database named lock. Seed rows come from a
 * JSON classpath resource, are validated as a whole before any insert, and are written through the
 * MyBatis-Plus mapper registered for each table. Markers in frame_data_revision let each seeding
 * batch run at most once, so later startups only run upgrades.
 */
package com.talvero.extensions;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.config.FeatureProperties;
import com.talvero.common.mybatis.DatabaseInitializer;
import com.talvero.frame.mapper.ConfigMapper;
import com.talvero.frame.mapper.DataRevisionMapper;
import com.talvero.frame.model.entity.Config;
import com.talvero.frame.model.entity.DataRevision;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.dromara.autotable.annotation.AutoColumn;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * 平台结构约束和初始化服务。
 */
@Component("frameServiceExtension")
@RequiredArgsConstructor
public class ServiceExtension {

    /**
     * Captures the backquoted name in a definition such as "CONSTRAINT `fk_a` FOREIGN KEY ...";
     * only the first match is used as the constraint's identity.
     */
    private static final Pattern CONSTRAINT_NAME = Pattern.compile("CONSTRAINT `([^`]+)`");
    private final ObjectProvider<SqlSessionFactory> sessions;
    private final ObjectProvider<BaseMapper<?>> mappers;
    private final ObjectProvider<PlatformTransactionManager> transactions;
    private final ObjectProvider<DatabaseInitializer> initializers;
    private final JsonMapper json;
    private final FeatureProperties features;
    private final AccountWriteLock writes;

    /**
     * 按约束名增量同步表级约束。
     *
     * @param models 已注册实体
     */
    public void synchronizeConstraints(Collection<Class<?>> models) {
        // Keys are @TableName values. A model without that annotation fails with a
        // NullPointerException, and two models on one table make toMap throw
        // IllegalStateException.
        Map<String, Class<?>> tables = models.stream().collect(
                Collectors.toMap(model -> model.getAnnotation(TableName.class).value(), Function.identity()));
        // The session is closed once constraints are compared and applied. Constraints are only
        // added when their name is missing, so rerunning this phase is harmless.
        try (SqlSession schema = sessions.getObject().openSession()) {
            constraints(schema.getConnection(), tables);
        } catch (SQLException error) {
            throw new IllegalStateException("FASS 结构约束阶段失败；结构可重入，尚未开始数据初始化", error);
        }
    }

    /**
     * 初始化平台种子数据，并执行各初始化扩展。
     *
     * @param models 已注册实体
     */
    public void initialize(Collection<Class<?>> models) {
        // 提前实例化全部 Mapper Bean。
        mappers.orderedStream().toList();
        Map<String, Class<?>> tables = models.stream().collect(
                Collectors.toMap(model -> model.getAnnotation(TableName.class).value(), Function.identity()));
        // Seed rows, revision markers and extension changes share this transaction, so any
        // exception rolls them all back together.
        new TransactionTemplate(transactions.getObject()).executeWithoutResult(status -> {
            writes.acquire();
            // The BATCH executor queues inserts until flushStatements, which is why each step
            // flushes before the next one relies on its rows.
            try (SqlSession session = sessions.getObject().openSession(ExecutorType.BATCH)) {
                Connection connection = session.getConnection();
                // A name-based UUID of the catalog gives one lock name per schema, so instances
                // sharing a schema wait for each other while separate schemas do not.
                String lock = "fass:initialize:" + UUID.nameUUIDFromBytes(connection.getCatalog().getBytes(StandardCharsets.UTF_8));
                // GET_LOCK waits up to 30 seconds and returns 1 on success, 0 on timeout and NULL
                // on error; getInt reads NULL as 0, so timeout and error both fail.
                try (PreparedStatement statement = connection.prepareStatement("SELECT GET_LOCK(?, 30)")) {
                    statement.setString(1, lock);
                    try (ResultSet result = statement.executeQuery()) {
                        if (!result.next() || result.getInt(1) != 1) throw new IllegalStateException("FASS 初始化锁等待超时");
                    }
                }
                // A named lock belongs to the connection that took it, so it is released on this
                // same connection after either commit or rollback.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int state) {
                        try (PreparedStatement statement = connection.prepareStatement("SELECT RELEASE_LOCK(?)")) {
                            statement.setString(1, lock);
                            statement.execute();
                        } catch (SQLException error) {
                            throw new IllegalStateException("FASS 初始化锁释放失败", error);
                        }
                    }
                });
                DataRevisionMapper revisions = session.getMapper(DataRevisionMapper.class);
                // If the platform-initialized marker is absent, this is treated as the first
                // initialization.
                boolean empty = revisions.selectById("platform-initialized") == null;
                // On a first run, any registered table other than the revision table that already
                // holds a row aborts the run, so a partial earlier run is never overwritten.
                if (empty) for (String table : tables.keySet()) {
                    if (table.equals("frame_data_revision")) continue;
                    // The pattern limits what is concatenated into the SQL identifier: a lowercase
                    // letter followed by at least one lowercase letter, digit or underscore.
                    if (!table.matches("[a-z][a-z0-9_]+")) throw new IllegalStateException("非法实体表名");
                    try (Statement statement = connection.createStatement();
                         ResultSet rows = statement.executeQuery("SELECT 1 FROM `" + table + "` LIMIT 1")) {
                        if (rows.next()) throw new IllegalStateException(
                                "未登记首次初始化但已有数据：" + table + "；请检查部分初始化状态，不会自动覆盖");
                    }
                }
                // Resolved once so initialize and upgrade see the extensions in the same order.
                List<DatabaseInitializer> extensions = initializers.orderedStream().toList();
                if (empty) {
                    // Only non-form tables are seeded here; form_ tables are seeded by
                    // initializeForms.
                    initializeData(session, json, "data/initial.json", table -> !table.startsWith("form_"));
                    Config title = new Config();
                    title.setConfigKey("system.title");
                    title.setConfigName("系统名称");
                    title.setConfigValue("FASS V 1.0.0");
                    session.getMapper(ConfigMapper.class).insert(title);
                    session.flushStatements();
                    for (DatabaseInitializer extension : extensions) {
                        extension.initialize(session);
                        session.flushStatements();
                    }
                    // Records first initialization with a no-op change. Because the marker is in
                    // the same transaction, a rollback removes it as well.
                    upgradeData(session, "platform-initialized", () -> { });
                }
                // Runs on every start, so enabling the form feature later still seeds form tables
                // exactly once.
                initializeForms(session);
                // upgrade runs on every startup, including the first, so each extension must guard
                // its own changes, for example with upgradeData.
                for (DatabaseInitializer extension : extensions) {
                    extension.upgrade(session);
                    session.flushStatements();
                }
            } catch (Exception error) {
                throw new IllegalStateException("FASS 数据初始化失败", error);
            }
        });
    }

    private void initializeForms(SqlSession session) {
        // With the feature off, neither the change nor its marker is written, so the form seeding
        // stays pending.
        if (features.isForm()) upgradeData(session, "form-initialized", () -> {
            try { initializeData(session, json, "data/initial.json", table -> table.startsWith("form_")); }
            catch (Exception error) { throw new IllegalStateException("表单基础数据初始化失败", error); }
        });
    }

    /** 按批次号只执行一次数据变更；本方法必须处于初始化事务内。 */
    public static void upgradeData(SqlSession session, String revision, Runnable change) {
        // The pattern needs a lowercase letter or digit first, then up to 79 of letters, digits,
        // dots or hyphens; "platform-initialized" passes and "Form-1" fails.
        if (revision == null || !revision.matches("[a-z0-9][a-z0-9.-]{0,79}")) throw new IllegalArgumentException("初始化批次须为 1–80 位小写字母、数字、点或连字符");
        // The change and its marker are only atomic inside a real transaction.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) throw new IllegalStateException("数据升级必须处于初始化事务内");
        DataRevisionMapper mapper = session.getMapper(DataRevisionMapper.class);
        // An existing marker returns early without running the change.
        if (mapper.selectById(revision) != null) return;
        change.run();
        DataRevision marker = new DataRevision(); marker.setId(revision); marker.setAppliedAt(LocalDateTime.now());
        mapper.insert(marker); session.flushStatements();
    }

    /** 预检后按声明顺序导入种子数据。 */
    public static void initializeData(SqlSession session, JsonMapper json, String resource, Predicate<String> include) throws Exception {
        // The resource is a JSON array of groups, each with a "table" name and a "rows" array.
        try (InputStream input = new ClassPathResource(resource).getInputStream()) {
            JsonNode groups = json.readTree(input);
            // Every included group is validated before anything is inserted, so bad seed data
            // leaves no rows behind.
            preflight(session, groups, include);
            for (JsonNode group : groups) {
                if (!include.test(group.path("table").asString())) continue;
                // TableInfo is looked up by table name; its namespace is the mapper interface,
                // which is loaded to get the mapper.
                TableInfo info = TableInfoHelper.getTableInfo(group.path("table").asString());
                if (info == null) throw new IllegalStateException("Unknown initial entity: " + group.path("table"));
                BaseMapper mapper = (BaseMapper) session.getMapper(Class.forName(info.getCurrentNamespace()));
                // Each JSON row is converted to the entity type. Flushing per group writes groups
                // in file order, so rows referenced by later groups come first.
                for (JsonNode row : group.path("rows")) mapper.insert(json.treeToValue(row, info.getEntityType()));
                session.flushStatements();
            }
        }
    }

    /**
     * Runs two passes: the first gathers ids, unique codes and parent links per table and checks
     * lengths; the second checks references, so a reference to a row declared later in the file
     * still resolves.
     */
    private static void preflight(SqlSession session, JsonNode groups, Predicate<String> include) {
        Map<String, Set<String>> ids = new HashMap<>(), unique = new HashMap<>();
        Map<String, Map<String, String>> trees = new HashMap<>();
        for (JsonNode group : groups) {
            String table = group.path("table").asString();
            if (!include.test(table)) continue;
            TableInfo info = TableInfoHelper.getTableInfo(table);
            if (info == null) throw new IllegalStateException("未知种子实体：" + table);
            Set<String> keys = ids.computeIfAbsent(table, ignored -> new HashSet<>()), codes = unique.computeIfAbsent(table, ignored -> new HashSet<>());
            for (JsonNode row : group.path("rows")) {
                String id = row.path("id").asString();
                // Ids must be lowercase hyphenated UUIDs, such as
                // "0f8fad5b-d9cb-469f-a165-70867728950e", and unique within their table.
                if (!id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") || !keys.add(id)) throw new IllegalStateException("种子主键格式错误或重复：" + table + ":" + id);
                // Compared case-insensitively within a table, so "Admin" and "admin" collide. The
                // key prefix keeps code and username values apart.
                for (String key : List.of("code", "username")) if (row.hasNonNull(key) && !codes.add(key + ":" + row.path(key).asString().toLowerCase(Locale.ROOT))) throw new IllegalStateException("种子编码重复：" + table + ":" + key);
                if (row.hasNonNull("parentId")) trees.computeIfAbsent(table, ignored -> new HashMap<>()).put(id, row.path("parentId").asString());
                // Walks up the superclasses so inherited annotated fields are checked too; the
                // JSON key must match the field name.
                for (Class<?> type = info.getEntityType(); type != Object.class; type = type.getSuperclass()) for (var field : type.getDeclaredFields()) {
                    var column = field.getAnnotation(AutoColumn.class);
                    // Only varchar columns with a positive length are checked, and length is
                    // counted in Java chars.
                    if (column != null && row.hasNonNull(field.getName()) && column.type().equals("varchar") && column.length() > 0 && row.path(field.getName()).asString().length() > column.length())
                        throw new IllegalStateException("种子字段超长：" + table + ":" + field.getName());
                }
            }
        }
        // Fixed field-to-table map: a non-null userId must exist in account_user, and the same for
        // the other pairs.
        Map<String, String> targets = Map.of("userId", "account_user", "roleId", "account_role", "orgId", "account_org", "permissionId", "account_permission", "dictId", "frame_dict", "formId", "form_definition");
        for (JsonNode group : groups) {
            String table = group.path("table").asString(); if (!include.test(table)) continue;
            for (JsonNode row : group.path("rows")) {
                for (Map.Entry<String, String> field : targets.entrySet()) if (row.hasNonNull(field.getKey())) checkReference(session, ids, field.getValue(), row.path(field.getKey()).asString());
                // A parentId of "0" marks a root and is not checked.
                if (row.hasNonNull("parentId") && !row.path("parentId").asString().equals("0")) {
                    String parent = row.path("parentId").asString(); checkReference(session, ids, table, parent);
                    Set<String> seen = new HashSet<>(); seen.add(row.path("id").asString()); Map<String, String> tree = trees.getOrDefault(table, Map.of());
                    // Follows parent links declared in the file. For example, with A→B and B→A,
                    // seen grows {A} then {A,B}, and A fails to add, which throws. The walk stops
                    // at a parent not in the file.
                    while (tree.containsKey(parent)) { if (!seen.add(parent)) throw new IllegalStateException("种子树存在环：" + table); parent = tree.get(parent); }
                }
            }
        }
    }

    private static void checkReference(SqlSession session, Map<String, Set<String>> ids, String table, String id) {
        // Ids gathered in the seed file count first; only tables that were included were gathered.
        if (ids.getOrDefault(table, Set.of()).contains(id)) return;
        TableInfo info = TableInfoHelper.getTableInfo(table);
        try {
            // A table without TableInfo yields no mapper, so the reference is reported as missing.
            BaseMapper mapper = info == null ? null : (BaseMapper) session.getMapper(Class.forName(info.getCurrentNamespace()));
            if (mapper != null && mapper.selectById(id) != null) return;
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("种子 Mapper 不存在：" + table, error);
        }
        throw new IllegalStateException("种子引用不存在：" + table + ":" + id);
    }

    /** 只处理带 {@link TableConstraints} 注解的表，按约束名增量同步，保持结构阶段可重入。 */
    private void constraints(Connection connection, Map<String, Class<?>> tables) throws SQLException {
        // One prepared query is reused for every table and scoped to the current schema.
        try (PreparedStatement query = connection.prepareStatement("SELECT constraint_name FROM information_schema.table_constraints WHERE constraint_schema=DATABASE() AND table_name=?")) {
            for (var table : tables.entrySet()) {
                TableConstraints constraints = table.getValue().getAnnotation(TableConstraints.class);
                if (constraints == null) continue;
                Set<String> existing = new HashSet<>();
                query.setString(1, table.getKey());
                try (ResultSet result = query.executeQuery()) { while (result.next()) existing.add(result.getString(1)); }
                List<String> additions = new ArrayList<>();
                for (String definition : constraints.value()) {
                    Matcher name = CONSTRAINT_NAME.matcher(definition);
                    if (!name.find()) throw new IllegalStateException("Invalid constraint on " + table.getKey());
                    // Matching is by name only, so a changed definition under an existing name is
                    // left as it is.
                    if (!existing.contains(name.group(1))) additions.add("ADD " + definition);
                }
                // All missing constraints of a table are added in a single ALTER TABLE.
                if (!additions.isEmpty()) try (Statement statement = connection.createStatement()) {
                    statement.execute("ALTER TABLE `" + table.getKey() + "` " + String.join(", ", additions));
                }
            }
        }
    }
}
