/*
 * Fills audit columns on MyBatis-Plus writes. insertFill seeds revision, creation and update
 * timestamps and the current user id. updateFill refreshes the update pair on entity updates.
 * beforeUpdate runs as an inner-interceptor hook for wrapper-only updates. It finds the mapper's
 * table metadata and appends the same update pair to the SET clause. Two concurrent caches keep
 * the table lookups and column regexes between calls.
 */
package com.talvero.common.mybatis;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.update.Update;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.talvero.common.security.util.SecurityUtils;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

@Component
public class MetaFieldFillHandler implements MetaObjectHandler, InnerInterceptor {

    /**
     * Keyed by mapper namespace; when no table matches, computeIfAbsent stores nothing for a null
     * result, so that namespace is searched again on each later update.
     */
    private final Map<String, TableInfo> tableInfoCache = new ConcurrentHashMap<>();

    /**
     * One compiled SET-clause pattern per column name, built on first use and reused afterwards.
     */
    private final Map<String, Pattern> updateSetPatternCache = new ConcurrentHashMap<>();

    @Override
    public void insertFill(MetaObject metaObject) {
        // Strict fills only set a property the entity declares and leave a value the entity
        // already holds, so a caller-supplied revision or creator is kept.
        strictInsertFill(metaObject, "revision", () -> 0L, Long.class);
        strictInsertFill(metaObject, "createAt", LocalDateTime::now, LocalDateTime.class);
        strictInsertFill(metaObject, "createBy", SecurityUtils::getUserId, String.class);
        strictInsertFill(metaObject, "updateAt", LocalDateTime::now, LocalDateTime.class);
        strictInsertFill(metaObject, "updateBy", SecurityUtils::getUserId, String.class);
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        // Unlike the insert path, these overwrite whatever the entity carries, so every entity
        // update stamps the current time and user.
        setFieldValByName("updateAt", LocalDateTime.now(), metaObject);
        setFieldValByName("updateBy", SecurityUtils.getUserId(), metaObject);
    }

    // Wrapper-only updates carry no entity, so the update audit columns are appended to the SET clause here
    // unless the wrapper already assigns them.
    public void beforeUpdate(Executor executor, MappedStatement statement, Object parameter) {
        // Only UPDATE statements whose parameter map carries a wrapper under "ew" are candidates;
        // everything else passes through untouched.
        if (statement.getSqlCommandType() != SqlCommandType.UPDATE
                || !(parameter instanceof Map<?, ?> parameterMap)
                || !parameterMap.containsKey("ew")
                || !(parameterMap.get("ew") instanceof AbstractWrapper<?, ?, ?> wrapper)) {
            return;
        }
        // A query wrapper cannot take SET fragments, and a non-null "et" entity already goes
        // through updateFill, so both cases are left alone.
        if (!(wrapper instanceof Update) || parameterMap.containsKey("et") && parameterMap.get("et") != null) {
            return;
        }
        // The statement id minus its last segment is the mapper namespace, e.g.
        // "a.b.UserMapper.update" gives "a.b.UserMapper".
        String namespace = statement.getId().substring(0, statement.getId().lastIndexOf('.'));
        TableInfo tableInfo = tableInfoCache.computeIfAbsent(namespace, ns -> TableInfoHelper.getTableInfos().stream()
                .filter(info -> ns.equals(info.getCurrentNamespace()))
                .findFirst().orElse(null));
        if (tableInfo == null) {
            return;
        }
        // Works on a clone and swaps it into the parameter map, so the appended SET fragments
        // reach this statement without changing the caller's wrapper object.
        Update<?, ?> update = (Update<?, ?>) wrapper.clone();
        @SuppressWarnings("unchecked") Map<String, Object> mutableParameterMap = (Map<String, Object>) parameterMap;
        mutableParameterMap.put("ew", update);
        String setSql = update.getSqlSet();
        for (TableFieldInfo fieldInfo : tableInfo.getFieldList()) {
            if (!fieldInfo.isWithUpdateFill()) {
                continue;
            }
            String property = fieldInfo.getProperty();
            // Only the update timestamp and update user are appended, and only when their field is
            // marked for update fill.
            if (!property.equals("updateAt") && !property.equals("updateBy")) {
                continue;
            }
            String column = fieldInfo.getColumn();
            // The pattern looks for the column at the start of the SET text or after a comma, with
            // optional backticks and case ignored, followed by "=". For "name=?,UPDATE_AT=?" and
            // column update_at it matches, so a value the caller set is not overridden.
            if (setSql != null && updateSetPatternCache
                    .computeIfAbsent(column, name -> Pattern.compile("(?i)(?:^|,)\\s*`?"
                            + Pattern.quote(name.replace("`", "")) + "`?\\s*="))
                    .matcher(setSql).find()) {
                continue;
            }
            // The value goes in through the {0} placeholder, so it is bound as a parameter rather
            // than spliced into the SQL.
            update.setSql(column + " = {0}", property.equals("updateAt")
                    ? LocalDateTime.now()
                    : SecurityUtils.getUserId());
        }
    }
}
