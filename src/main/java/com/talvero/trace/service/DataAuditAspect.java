/*
 * Intercepts MyBatis-Plus mapper writes and three IService batch methods, and runs each audited
 * write in a transaction with its audit record. Before updates and deletes it locks and snapshots
 * the target rows with SELECT ... FOR UPDATE. It then performs the write, re-reads the affected
 * rows by primary key, and passes added, modified and deleted rows to DataAuditService. A
 * thread-local flag makes writes nested inside an audited call, including the mapper calls a batch
 * method makes, run unaudited. Batches over 1000 rows are rejected, and the aspect exists only
 * when trace.data-audit.enabled is true.
 */
package com.talvero.trace.service;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.plugins.IgnoreStrategy;
import com.baomidou.mybatisplus.core.plugins.InterceptorIgnoreHelper;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.common.exception.BusinessException;
import com.talvero.trace.model.dto.DataChange;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Aspect
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = "trace.data-audit.enabled", havingValue = "true")
public class DataAuditAspect {

    /**
     * Batch service methods are first renamed to these names. Every other intercepted method, such
     * as a select, proceeds without auditing.
     */
    private static final Set<String> WRITES = Set.of("insert", "insertOrUpdate", "update", "updateById",
            "delete", "deleteById", "deleteByIds");
    /**
     * Used with matches(), so the whole last() text must be "LIMIT n" in any letter case.
     */
    private static final Pattern LIMIT = Pattern.compile("(?i)LIMIT\\s+(\\d+)");
    private final ObjectProvider<DataAuditService> audits;
    private final PlatformTransactionManager transactions;
    /**
     * Holds a value only while an audited call runs on this thread.
     */
    private final ThreadLocal<Boolean> recording = new ThreadLocal<>();

    @Around("execution(* com.baomidou.mybatisplus.core.mapper.BaseMapper+.*(..)) || execution(* com.baomidou.mybatisplus.spring.service.IService+.saveBatch(..)) || execution(* com.baomidou.mybatisplus.spring.service.IService+.updateBatchById(..)) || execution(* com.baomidou.mybatisplus.spring.service.IService+.saveOrUpdateBatch(..))")
    public Object record(ProceedingJoinPoint call) throws Throwable {
        String method = call.getSignature().getName();
        method = switch (method) {
            case "saveBatch" -> "insert";
            case "updateBatchById" -> "updateById";
            case "saveOrUpdateBatch" -> "insertOrUpdate";
            default -> method;
        };
        // A non-null flag means an outer audited call already covers this write.
        if (!WRITES.contains(method) || recording.get() != null) {
            return call.proceed();
        }
        // Service targets supply their mapper through getBaseMapper; any other target is cast to
        // BaseMapper.
        BaseMapper<?> mapper = call.getTarget() instanceof IService<?> service
                ? service.getBaseMapper() : (BaseMapper<?>) call.getTarget();
        TableInfo table = table(mapper);
        // Audit tables and the two named tables are written without recording, so recording never
        // audits itself.
        if (table == null || table.getTableName().startsWith("trace_")
                || Set.of("frame_data_revision", "scheduler_log").contains(table.getTableName())) {
            return call.proceed();
        }
        recording.set(true);
        String operation = method;
        try {
            // The write and recordAll share this transaction, so a failed audit rolls back the
            // data change. Checked exceptions are wrapped because the callback cannot throw them.
            return new TransactionTemplate(transactions).execute(status -> {
                try {
                    return write(call, operation, table, mapper);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable error) {
                    throw new IllegalStateException("数据修改与审计失败，事务已回滚", error);
                }
            });
        } finally {
            // Cleared even on failure so that later calls on a pooled thread are audited again.
            recording.remove();
        }
    }

    private Object write(ProceedingJoinPoint call, String method, TableInfo table, BaseMapper mapper)
            throws Throwable {
        // 读取参数、提取写入数据和查询条件，同时锁定目标行获取变更前快照
        Object[] arguments = call.getArgs();
        // The first argument is an entity, a collection, an ID or null. If several wrappers are
        // passed, the last one is used.
        Object value = arguments.length == 0 ? null : arguments[0];
        Wrapper wrapper = null;
        int wrapperIndex = -1;
        for (int i = 0; i < arguments.length; i++) {
            Object argument = arguments[i];
            if (argument instanceof Wrapper<?> candidate) {
                wrapper = candidate;
                wrapperIndex = i;
            }
        }
        boolean insert = method.startsWith("insert");
        // A single, non-collection first argument leaves this list empty; it is then wrapped alone
        // for key extraction.
        List<?> entities = value instanceof Collection<?> collection ? new ArrayList<>(collection) : List.of();
        if (entities.size() > 1000) {
            throw new BusinessException("数据审计每批最多 1000 条，请分批提交");
        }
        List<Object> keys = keys(table, entities.isEmpty() && value != null ? List.of(value) : entities);
        List<?> before;
        boolean limited = false;
        // Plain inserts have no prior rows to read. insertOrUpdate reads only when its entities
        // already carry keys.
        if (!insert || method.equals("insertOrUpdate") && !keys.isEmpty()) {
            Wrapper clone;
            // The caller's wrapper is cloned so adding a select and last() leaves the caller's
            // object unchanged. Without a wrapper, keys give an IN condition; otherwise the query
            // has no condition.
            if (wrapper instanceof AbstractWrapper<?, ?, ?> conditions) {
                clone = conditions.clone();
            } else if (!keys.isEmpty()) {
                clone = (AbstractWrapper) new QueryWrapper().in(table.getKeyColumn(), keys);
            } else {
                clone = new QueryWrapper();
            }
            // Selects every column so that the snapshots are complete entities.
            if (clone instanceof QueryWrapper<?> selected) {
                selected.select(table.getAllSqlSelect());
            }
            if (clone instanceof LambdaQueryWrapper selected) {
                selected.select(table.getEntityType(), field -> true);
            }
            // The tail is what last() appended after the condition. For a segment "(age > ?) LIMIT
            // 5" and an expression "(age > ?)", the tail is "LIMIT 5".
            String segment = clone.getSqlSegment();
            String tail = segment.substring(clone.getExpression().getSqlSegment().length()).trim();
            // A read of 1001 rows returns one row past the cap, so the size check below catches
            // oversized writes instead of truncating them.
            int limit = 1001;
            if (!tail.isEmpty()) {
                Matcher match = LIMIT.matcher(tail);
                if (!match.matches()) {
                    throw new BusinessException("审计更新/删除仅支持 last(\"LIMIT n\")；复杂 SQL 请显式记录业务审计");
                }
                // BigInteger avoids overflow: LIMIT 50 stays 50, while LIMIT 99999999999 becomes
                // 1001.
                limit = new BigInteger(match.group(1)).min(BigInteger.valueOf(1001)).intValue();
                limited = true;
            }
            ((AbstractWrapper) clone).last("LIMIT " + limit + " FOR UPDATE");
            // The data-permission interceptor is ignored for this read, unless an ignore strategy
            // is already active.
            before = read(() -> mapper.selectList(clone));
            if (before.size() > 1000) {
                throw new BusinessException("数据审计每批最多 1000 条，请分批提交");
            }
        } else {
            before = List.of();
        }
        // Keyed by primary key, in read order; for a repeated key, the later row wins.
        Map<Object, Object> originals = rows(table, before);
        // With LIMIT, only the locked rows may change. For example, a delete with LIMIT 2 that
        // matches 3 rows is rewritten to the original predicate AND key IN ({0},{1}). If no rows
        // match, the write is skipped and false or 0 is returned to suit the method's return type.
        if (limited) {
            if (originals.isEmpty()) {
                return call.getSignature() instanceof MethodSignature signature
                        && signature.getReturnType() == boolean.class ? false : 0;
            }
            // LIMIT 只用于控制审计读取范围；实际写入时改为原条件内的明确主键集合。
            AbstractWrapper scoped = ((AbstractWrapper) wrapper).clone();
            String predicate = scoped.getExpression().getNormal().getSqlSegment();
            scoped.getExpression().getNormal().clear();
            if (!predicate.isEmpty()) {
                scoped.apply(predicate);
            }
            // Key values are bound as {index} parameters rather than joined into the SQL text.
            scoped.apply(table.getKeyColumn() + " IN ("
                    + IntStream.range(0, originals.size()).mapToObj(index -> "{" + index + "}")
                    .collect(Collectors.joining(",")) + ")", originals.keySet().toArray());
            arguments[wrapperIndex] = scoped;
        }
        Object result = call.proceed(arguments);
        // A write that reports no change produces no audit.
        if (Boolean.FALSE.equals(result) || result instanceof Number count && count.intValue() == 0) {
            return result;
        }
        // Insert keys are extracted again so that IDs filled in during the insert are seen.
        // Updates and deletes reuse the snapshotted keys.
        keys = insert ? keys(table, entities.isEmpty() && value != null ? List.of(value) : entities)
                : new ArrayList<>(originals.keySet());
        if (keys.size() > 1000) {
            throw new BusinessException("数据审计每批最多 1000 条，请分批提交");
        }
        List<Object> changedKeys = keys;
        // Reads the after-state within the same transaction and the same lock.
        Map<Object, Object> current = keys.isEmpty() ? Map.of()
                : rows(table, read(() -> mapper.selectByIds(changedKeys)));
        // 通过比较变更前后快照构建变更列表，插入以 after 为准、删除反过来
        ArrayList<DataChange> changes = new ArrayList<>();
        // A row missing afterwards is Deleted and a row missing before is Added. Rows that are
        // equal under the entity's equals produce no change.
        for (Object key : keys) {
            Object old = originals.get(key);
            Object next = current.get(key);
            if (Objects.equals(old, next)) {
                continue;
            }
            changes.add(new DataChange(String.valueOf(key),
                    next == null ? "Deleted" : old == null ? "Added" : "Modified", old, next));
        }
        if (!changes.isEmpty()) {
            audits.getObject().recordAll(table.getTableName(), changes);
        }
        return result;
    }

    /**
     * Resolves the entity class from the first implemented interface that types BaseMapper. Null
     * means the call is not audited.
     */
    private TableInfo table(Object mapper) {
        for (var type : mapper.getClass().getInterfaces()) {
            Class<?> entity = GenericTypeResolver.resolveTypeArgument(type, BaseMapper.class);
            if (entity != null) {
                return TableInfoHelper.getTableInfo(entity);
            }
        }
        return null;
    }

    /**
     * Lets snapshots see rows the data-permission plugin would hide, so they match what the write
     * touches.
     */
    private <T> T read(Supplier<T> query) {
        if (InterceptorIgnoreHelper.hasIgnoreStrategy()) {
            return query.get();
        }
        return InterceptorIgnoreHelper.execute(IgnoreStrategy.builder().dataPermission(true).build(), query);
    }

    /**
     * Entity values yield their key property; other values, such as raw IDs, are used as keys
     * directly, and null keys are dropped.
     */
    private List<Object> keys(TableInfo table, Collection<?> values) {
        List<Object> keys = new ArrayList<>();
        for (Object value : values) {
            // Wrapper 属于 mapper 重载而非逐条实体，先排除后再提取主键值
            if (value instanceof Wrapper<?>) {
                continue;
            }
            Object key = table.getEntityType().isInstance(value)
                    ? table.getPropertyValue(value, table.getKeyProperty()) : value;
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    private Map<Object, Object> rows(TableInfo table, List<?> values) {
        Map<Object, Object> rows = new LinkedHashMap<>();
        for (Object value : values) {
            rows.put(table.getPropertyValue(value, table.getKeyProperty()), value);
        }
        return rows;
    }

}
