/*
 * Serializes schema initialization among application instances that share one MySQL database, and
 * pre-checks entity models against it. Before MySQL Hikari pools initialize, it sets
 * createDatabaseIfNotExist. After the first Hikari pool initializes, it takes a named lock on a
 * dedicated connection kept open in lease. destroy releases the lock and closes that connection on
 * the ready, failed or context-closed event, before a Hikari pool is destroyed, or on bean
 * disposal; the first call does the work and later ones return at once. The static inspect rejects
 * type changes or shrinking and logs a fingerprint of the declared columns.
 */
package com.talvero.common.mybatis;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.dromara.autotable.annotation.AutoColumn;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/** 模型预检与数据库初始化锁：在 Schema 初始化期间持有数据库级锁，直到应用就绪、失败或关闭。 */
@Slf4j
public final class SchemaGuard
        implements DestructionAwareBeanPostProcessor, ApplicationListener<ApplicationEvent>, DisposableBean {

    /**
     * When false, no lock is taken and database creation is forced off.
     */
    private final boolean enabled;
    /**
     * Only takes effect together with enabled; see postProcessBeforeInitialization.
     */
    private final boolean createDatabase;
    /**
     * Connection that holds the named lock. A MySQL user lock belongs to its session, so this
     * connection must stay open until release. Null when no lock is held or after destroy.
     */
    private Connection lease;
    /**
     * Lock name derived from the connection's catalog, kept so destroy releases the same name.
     */
    private String key;

    /** 对照数据库现有列预检模型字段，拒绝类型变化与缩短/缩小，并记录模型指纹。 */
    public static void inspect(Collection<Class<?>> models, DataSource source) {
        // One entry per model field in the form table.column:type:length:decimalLength:notNull,
        // hashed later into the fingerprint; entries are added even for columns not yet present in
        // the database.
        List<String> manifest = new ArrayList<>();
        // A single query reads every column of the connection's current schema (DATABASE()), so
        // models are checked only against that schema.
        try (Connection c = source.getConnection();
             PreparedStatement ps = c.prepareStatement("""
                     SELECT table_name,column_name,data_type,character_maximum_length,numeric_precision,numeric_scale
                     FROM information_schema.columns WHERE table_schema=DATABASE()
                     """)) {
            HashMap<String, Column> cs = new HashMap<>();
            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    // Keyed as table.column to match the keys built from models below. JDBC reads
                    // SQL NULL as 0, so non-string columns get length 0 and non-numeric columns
                    // get precision and scale 0.
                    cs.put(r.getString(1) + "." + r.getString(2), new Column(
                            r.getString(3).toLowerCase(Locale.ROOT), r.getLong(4),
                            r.getInt(5), r.getInt(6)));
                }
            }
            for (Class<?> model : models) {
                var table = model.getAnnotation(TableName.class).value();
                var fields = new HashSet<String>();
                // Walks from the model up to, but excluding, Object, so inherited annotated fields
                // are checked too; the model's own fields are visited first.
                for (Class<?> cls = model; cls != Object.class; cls = cls.getSuperclass()) {
                    for (var field : cls.getDeclaredFields()) {
                        var ac = field.getAnnotation(AutoColumn.class);
                        if (ac == null) {
                            continue;
                        }
                        var tf = field.getAnnotation(TableField.class);
                        // Column name precedence is the AutoColumn value, then the TableField
                        // value without backticks, then the field name in snake case, e.g. orderNo
                        // becomes order_no.
                        var name = !ac.value().isBlank() ? ac.value()
                                : tf != null && !tf.value().isBlank() ? tf.value().replace("`", "")
                                : field.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
                        // A name already seen, such as a superclass field redeclared in a
                        // subclass, is skipped, so the most derived declaration wins.
                        if (!fields.add(name)) {
                            continue;
                        }
                        var key = table + "." + name;
                        manifest.add(key + ":" + ac.type() + ":" + ac.length() + ":" + ac.decimalLength() + ":" + ac.notNull());
                        var column = cs.get(key);
                        // A column absent from the database is new, so there is nothing to shrink
                        // or retype.
                        if (column == null) {
                            continue;
                        }
                        var type = ac.type().toLowerCase(Locale.ROOT);
                        // An empty declared type skips every check below, since none of them match
                        // an empty string. The comparison is against information_schema data_type,
                        // which holds the bare type name without length.
                        if (!type.isEmpty() && !column.type().equals(type)) {
                            throw new IllegalStateException("模型类型变化须人工审查：" + key + " " + column.type() + " → " + type);
                        }
                        // Example: an existing varchar(64) with a declared length of 32 is
                        // rejected; a declared length of 0 or less is not checked.
                        if ((type.equals("varchar") || type.equals("char")) && ac.length() > 0
                                && column.length() > ac.length()) {
                            throw new IllegalStateException("禁止自动缩短字段：" + key);
                        }
                        // Neither scale nor integer digits may shrink. An existing decimal(10,2)
                        // has 8 integer digits: (12,2) passes, while (9,2) or (12,1) is rejected.
                        // An unset (negative) length or scale is not checked.
                        if (type.equals("decimal") && (ac.decimalLength() >= 0 && ac.decimalLength() < column.scale()
                                || ac.length() > 0 && ac.decimalLength() >= 0
                                && ac.length() - ac.decimalLength() < column.precision() - column.scale())) {
                            throw new IllegalStateException("禁止自动缩小数值范围或精度：" + key);
                        }
                    }
                }
            }
            // Sorting makes the fingerprint independent of model order and reflection field order.
            Collections.sort(manifest);
            // Entries are joined by newlines, UTF-8 encoded, hashed with SHA-256 and rendered as
            // lowercase hex.
            String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", manifest).getBytes(StandardCharsets.UTF_8)));
            log.info("FASS 模型预检完成 tables={} fields={} sha256={}；差异预览使用 auto-table.mode=validate",
                    models.size(), manifest.size(), fingerprint);
        } catch (SQLException | NoSuchAlgorithmException e) {
            // Only database and digest errors are wrapped here; an IllegalStateException from a
            // failed check propagates unchanged after the connection is closed.
            throw new IllegalStateException("FASS 模型预检失败", e);
        }
    }

    /** Creates a schema guard bound to one application data source. */
    public SchemaGuard(boolean enabled, boolean createDatabase) {
        this.enabled = enabled;
        this.createDatabase = createDatabase;
    }

    /** 仅在启用且允许建库时为 MySQL 数据源开启 createDatabaseIfNotExist。 */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String name) {
        // Runs before the pool initializes, so the property is in place before any connection is
        // opened. Only MySQL JDBC URLs are touched.
        if (bean instanceof HikariDataSource ds && ds.getJdbcUrl() != null && ds.getJdbcUrl().startsWith("jdbc:mysql:")) {
            // Set explicitly to false when either flag is off, so the database is created only
            // when both enabled and createDatabase are true.
            ds.addDataSourceProperty("createDatabaseIfNotExist", Boolean.toString(enabled && createDatabase));
        }
        return bean;
    }

    /** 为首个 Hikari 数据源取得数据库级初始化锁，最多等待 60 秒。 */
    @Override
    public synchronized Object postProcessAfterInitialization(Object bean, String name) {
        // Synchronization plus the lease null check mean only the first initialized Hikari pool is
        // used; later pools pass through untouched.
        if (enabled && bean instanceof HikariDataSource && lease == null) {
            try {
                lease = ((HikariDataSource) bean).getConnection();
                // Name-based UUID of the catalog name: every instance on the same database
                // computes the same key, while instances on different databases do not contend.
                key = "fass:schema:" + UUID.nameUUIDFromBytes(
                        lease.getCatalog().getBytes(StandardCharsets.UTF_8));
                // GET_LOCK waits up to 60 seconds and returns 1 when acquired, 0 on timeout and
                // NULL on error. getInt reads NULL as 0, so both failures reach the exception
                // below.
                try (PreparedStatement ps = lease.prepareStatement("SELECT GET_LOCK(?, 60)")) {
                    ps.setString(1, key);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next() || rs.getInt(1) != 1) {
                            throw new SQLException("初始化锁等待超过 60 秒");
                        }
                    }
                }
                log.info("FASS 初始化开始 phase=Schema key={}", key);
            } catch (SQLException e) {
                // Closes a connection that was opened before the failure, so it is not left open.
                destroy();
                throw new IllegalStateException("FASS 初始化锁获取失败；检查数据库及另一初始化实例", e);
            }
        }
        return bean;
    }

    /** 锁持有到 READY。 */
    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Releasing only at ready keeps other instances waiting until this one has finished
        // starting.
        if (event instanceof ApplicationReadyEvent) {
            destroy();
            log.info("FASS application ready");
        } else if (event instanceof ApplicationFailedEvent || event instanceof ContextClosedEvent) {
            destroy();
        }
    }

    /** 声明一个对象是否需要销毁回调。 */
    @Override
    public boolean requiresDestruction(Object bean) {
        // Only Hikari pools get the destruction callback, which releases the lock before the pool
        // and its connections close.
        return bean instanceof HikariDataSource;
    }

    /** 在销毁对象前释放初始化锁。 */
    @Override
    public void postProcessBeforeDestruction(Object bean, String name) {
        destroy();
    }

    /** 释放初始化锁并关闭持锁连接；释放失败时中止连接。 */
    @Override
    public synchronized void destroy() {
        // Makes release idempotent: events, destruction and disposal may all call this, and only
        // the first call does any work.
        if (lease == null) {
            return;
        }
        // Runs on the same connection that took the lock, because a user lock can only be released
        // by its owning session.
        try (PreparedStatement ps = lease.prepareStatement("SELECT RELEASE_LOCK(?)")) {
            ps.setString(1, key);
            ps.execute();
            log.info("FASS 初始化边界结束 key={}", key);
        } catch (SQLException e) {
            try {
                // If the release fails, the connection is aborted, which ends its session so the
                // server drops the lock with it; Runnable::run performs the abort on the calling
                // thread.
                lease.abort(Runnable::run);
            } catch (SQLException abort) {
                e.addSuppressed(abort);
            }
            log.error("初始化锁释放异常，连接已关闭", e);
        } finally {
            try {
                lease.close();
            } catch (SQLException e) {
                log.debug("初始化连接关闭异常", e);
            }
            // Cleared even when closing fails, so later calls return immediately and a later
            // initialized Hikari pool can take the lock again.
            lease = null;
        }
    }

    /**
     * An existing column as read from information_schema: lowercase data type, maximum character
     * length, numeric precision and scale.
     */
    private record Column(String type, long length, int precision, int scale) {}

}
