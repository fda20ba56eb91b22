/*
 * Adds row-level data-scope conditions to MyBatis-Plus statements whose mapper method or mapper
 * interface carries DataPermission. The interceptor bean runs the parent's rewriting only for such
 * statements, looked up once per mapped statement id. getSqlSegment leaves the WHERE clause
 * untouched when there is no user, the user is root, or any role has ALL scope. Otherwise it
 * builds one condition per role, ORs them together, and ANDs the result with the existing WHERE. A
 * role that yields no usable condition becomes 1 = 0, so that role matches nothing.
 */
package com.talvero.account.adapter.mybatis;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.handler.DataPermissionHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor;
import com.talvero.common.annotation.DataPermission;
import com.talvero.common.enums.DataScopeEnum;
import com.talvero.common.security.model.RoleDataScope;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.util.SecurityUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AccountDataPermissionHandler implements DataPermissionHandler {
    /**
     * Keyed by mapped statement id. An empty Optional records an id that was checked and has no
     * annotation, so the reflection lookup runs only once per id. The concurrent map lets the
     * shared interceptor be called from many threads.
     */
    private final Map<String, Optional<DataPermission>> annotations = new ConcurrentHashMap<>();

    @Bean
    public DataPermissionInterceptor dataPermissionInterceptor() {
        return new DataPermissionInterceptor(this) {
            @Override
            public void beforeQuery(Executor executor, MappedStatement mappedStatement, Object parameter,
                    RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
                // Statements without the annotation skip the parent's processing entirely and run
                // unchanged.
                if (annotations
                        .computeIfAbsent(mappedStatement.getId(), AccountDataPermissionHandler.this::findAnnotation)
                        .isPresent()) {
                    super.beforeQuery(executor, mappedStatement, parameter, rowBounds, resultHandler, boundSql);
                }
            }

            @Override
            public void beforePrepare(StatementHandler statementHandler, Connection connection,
                    Integer transactionTimeout) {
                // On the prepare-stage path the statement id has to be taken from the wrapped
                // statement handler before applying the same annotation gate.
                String mappedStatementId = PluginUtils.mpStatementHandler(statementHandler).mappedStatement().getId();
                if (annotations
                        .computeIfAbsent(mappedStatementId, AccountDataPermissionHandler.this::findAnnotation)
                        .isPresent()) {
                    super.beforePrepare(statementHandler, connection, transactionTimeout);
                }
            }
        };
    }

    @SneakyThrows
    public Expression getSqlSegment(Expression where, String mappedStatementId) {
        // No logged-in user or a root user means no filtering.
        if (SecurityUtils.getUserId() == null || SecurityUtils.isRoot()) {
            return where;
        }
        // Missing user details give an empty list. That list is not ALL, so an annotated statement
        // ends up with the deny condition 1 = 0.
        List<RoleDataScope> dataScopes = SecurityUtils.getUser().map(SecurityUserDetails::getDataScopes).orElse(List.of());
        if (hasAllDataScope(dataScopes)) {
            return where;
        }
        DataPermission annotation = annotations
                .computeIfAbsent(mappedStatementId, this::findAnnotation)
                .orElse(null);
        if (annotation == null) {
            return where;
        }
        return dataScopeFilterWithUnion(mappedStatementId, annotation, dataScopes, where);
    }

    @SneakyThrows
    private Optional<DataPermission> findAnnotation(String mappedStatementId) {
        // Ids have the form "package.Mapper.method". Example: "com.x.UserMapper.selectPage" splits
        // into class com.x.UserMapper and method selectPage. A class that cannot be loaded is
        // rethrown through SneakyThrows.
        int separator = mappedStatementId.lastIndexOf(".");
        Class<?> mapperType = Class.forName(mappedStatementId.substring(0, separator));
        String methodName = mappedStatementId.substring(separator + 1);
        // Overloads share one statement id, so the first public method with that name that carries
        // the annotation wins. If none does, the annotation on the mapper interface is used, or
        // else empty.
        for (Method method : mapperType.getMethods()) {
            if (method.getName().equals(methodName)) {
                DataPermission annotation = method.getAnnotation(DataPermission.class);
                if (annotation != null) {
                    return Optional.of(annotation);
                }
            }
        }
        return Optional.ofNullable(mapperType.getAnnotation(DataPermission.class));
    }

    private boolean hasAllDataScope(List<RoleDataScope> dataScopes) {
        if (CollectionUtil.isEmpty(dataScopes)) {
            return false;
        }
        // One role with ALL scope is enough to lift all filtering for the user.
        return dataScopes.stream()
                .anyMatch(scope -> DataScopeEnum.ALL.getValue().equals(scope.getDataScope()));
    }

    /**
     * 使用 OR 合并多角色的数据权限条件，确保同一行只返回一次。
     *
     * <p>各角色条件通过 OR 连接生成 {@code WHERE (cond_role1 OR cond_role2 OR ...)} 形式，
     * 避免重叠范围的角色导致重复行。
     */
    @SneakyThrows
    private Expression dataScopeFilterWithUnion(String mappedStatementId, DataPermission annotation,
            List<RoleDataScope> dataScopes, Expression where) {
        String orgAlias = annotation.orgAlias();
        String orgIdColumnName = annotation.orgIdColumnName();
        String userAlias = annotation.userAlias();
        String userIdColumnName = annotation.userIdColumnName();
        Expression segment = null;

        for (RoleDataScope roleDataScope : dataScopes) {
            Expression roleExpr = buildRoleDataScopeExpression(
                    orgAlias, orgIdColumnName, userAlias, userIdColumnName,
                    annotation.userOrg(), roleDataScope);
            // Only ALL yields null, and ALL was already handled earlier, so this just keeps a null
            // out of the OR chain.
            if (roleExpr == null) {
                continue;
            }
            if (segment == null) {
                segment = roleExpr;
            } else {
                segment = new OrExpression(segment, roleExpr);
            }
        }

        // No role produced a condition, so 1 = 0 returns no rows rather than every row.
        if (segment == null) {
            segment = buildEqualsExpression(new Column("1"), 0L);
        }
        // The parentheses stop the role OR chain from binding with outer conditions. Example:
        // where "a=1 OR b=2" plus role condition c becomes (a=1 OR b=2) AND (c).
        segment = new ParenthesedExpressionList<>(segment);

        if (where != null) {
            segment = new AndExpression(new ParenthesedExpressionList<>(where), segment);
        }
        log.debug("DataPermission applied. mappedStatementId={}, segment={}", mappedStatementId, segment);
        return segment;
    }

    private Expression buildRoleDataScopeExpression(String orgAlias, String orgIdColumnName,
            String userAlias, String userIdColumnName, boolean userOrg, RoleDataScope roleDataScope) {
        Column orgColumn = buildColumn(orgAlias, orgIdColumnName);
        // In user-org mode, org conditions target scope_org.org_id, the alias defined inside the
        // EXISTS built by userOrgScope. Otherwise they target the annotated org column directly.
        Column scopeOrgColumn = userOrg ? new Column("scope_org.org_id") : orgColumn;
        Column userIdColumn = buildColumn(userAlias, userIdColumnName);
        String currentUserId = SecurityUtils.getUserId();
        DataScopeEnum dataScopeEnum = DataScopeEnum.getByValue(roleDataScope.getDataScope());
        // An unrecognised scope value denies through this role only; the other roles' conditions
        // are still ORed in.
        if (dataScopeEnum == null) {
            return buildEqualsExpression(new Column("1"), 0L);
        }

        Expression scopeExpression = switch (dataScopeEnum) {
            case ALL -> null;
            case ORG -> buildUserOrgExpression(scopeOrgColumn, currentUserId, false);
            case ORG_AND_SUB -> buildUserOrgExpression(scopeOrgColumn, currentUserId, true);
            case CUSTOM -> buildCustomOrgExpression(scopeOrgColumn, roleDataScope.getCustomOrgIds());
            case SELF -> buildEqualsExpression(userIdColumn, currentUserId);
        };
        // 用户组织模式下（本人范围除外），组织范围条件作用于该行用户所属的组织
        if (userOrg && scopeExpression != null && dataScopeEnum != DataScopeEnum.SELF) {
            // Wraps the org condition in an EXISTS over the row user's enabled memberships in
            // enabled orgs, with the annotated org column as the correlating value.
            return userOrgScope(orgColumn, scopeExpression);
        }
        return scopeExpression;
    }

    /**
     * 构造用户组织范围的 EXISTS 表达式。
     */
    @SneakyThrows
    private Expression userOrgScope(Column userIdColumn, Expression scopeExpression) {
        // The column's text is placed after scope_org.user_id =. The scope expression's text is
        // pasted inside, so its scope_org.org_id references resolve to this subquery's alias.
        String userId = userIdColumn.toString();
        String sql = "EXISTS ("
            + "SELECT 1 FROM account_user_org scope_org "
            + "JOIN account_org scope_node ON scope_node.id = scope_org.org_id AND scope_node.is_enable = 1 "
            + "WHERE scope_org.is_enable = 1 AND scope_org.user_id = " + userId
            + " AND (" + scopeExpression + ")"
            + ")";
        // Parsing turns the assembled text back into a JSqlParser expression that can be combined
        // with OrExpression and AndExpression.
        return CCJSqlParserUtil.parseCondExpression(sql);
    }

    private Column buildColumn(String alias, String column) {
        // Example: alias "u" and column "org_id" give u.org_id; a blank alias leaves the bare
        // column name.
        if (StrUtil.isNotBlank(alias)) {
            return new Column(alias + "." + column);
        }
        return new Column(column);
    }

    private Expression buildEqualsExpression(Column column, Object value) {
        // A null value, such as a SELF scope with no current user id, becomes 1 = 0.
        if (value == null) {
            return buildEqualsExpression(new Column("1"), 0L);
        }
        EqualsTo equalsTo = new EqualsTo();
        equalsTo.setLeftExpression(column);
        // Numbers become numeric literals and everything else becomes quoted string literals, so a
        // string user id compares as text.
        equalsTo.setRightExpression(value instanceof Number number
                ? new LongValue(number.longValue())
                : new StringValue(value.toString()));
        return equalsTo;
    }

    @SneakyThrows
    private Expression buildUserOrgExpression(Column orgIdColumn, String userId, boolean includeSubOrg) {
        if (userId == null) {
            return buildEqualsExpression(new Column("1"), 0L);
        }
        // The user id becomes a quoted SQL string literal, for example 42 becomes '42'.
        String userIdLiteral = new StringValue(userId).toString();
        String scopeSql = "SELECT org_id FROM account_user_org WHERE is_enable = 1 AND user_id = " + userIdLiteral;
        // ORG keeps only the orgs the user belongs to directly. ORG_AND_SUB also takes every
        // enabled org whose comma-separated tree_path contains one of those orgs. Example: a
        // member of org 5 also matches org 9 with tree_path "1,5".
        if (includeSubOrg) {
            scopeSql = "SELECT o.id FROM account_org o "
                    + "WHERE o.is_enable = 1 AND EXISTS ("
                    + "SELECT 1 FROM account_user_org uo WHERE uo.is_enable = 1 AND uo.user_id = " + userIdLiteral
                    + " AND (o.id = uo.org_id OR FIND_IN_SET(uo.org_id, o.tree_path))"
                    + ")";
        }
        // Example result: d.org_id IN (SELECT org_id FROM account_user_org WHERE is_enable = 1 AND
        // user_id = '42').
        String sql = orgIdColumn + " IN (" + scopeSql + ")";
        return CCJSqlParserUtil.parseCondExpression(sql);
    }

    @SneakyThrows
    private Expression buildCustomOrgExpression(Column orgIdColumn, List<String> customOrgIds) {
        // A custom scope with no org ids denies through this role.
        if (CollectionUtil.isEmpty(customOrgIds)) {
            return buildEqualsExpression(new Column("1"), 0L);
        }
        String column = orgIdColumn.toString();
        // Each id is quoted and the ids are comma-joined. Example: ["3","7"] gives org_id IN
        // ('3','7').
        String values = customOrgIds.stream()
                .map(orgId -> new StringValue(orgId).toString())
                .collect(Collectors.joining(","));
        String sql = column + " IN (" + values + ")";
        return CCJSqlParserUtil.parseCondExpression(sql);
    }
}
