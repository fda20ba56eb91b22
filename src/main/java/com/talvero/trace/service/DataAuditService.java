/*
 * Records row-level data change audits and serves them back as a page or a single record.
 * recordAll turns each change's before and after objects into redacted JSON snapshots through
 * snapshot and redact, stamps each row with the current action and user, and inserts the rows in
 * size-limited batches; record wraps one change into that path. Both write methods require an
 * active transaction, and nothing is written while the enabled flag is off.
 */
package com.talvero.trace.service;

import cn.hutool.crypto.digest.DigestUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.context.ActionContext;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.util.Uuid7;
import com.talvero.trace.mapper.DataAuditMapper;
import com.talvero.trace.model.dto.DataChange;
import com.talvero.trace.model.entity.DataAudit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * <p>
 * 数据变更审计 服务类
 * </p>
 *
 */
@Service
@RequiredArgsConstructor
public class DataAuditService extends ServiceImpl<DataAuditMapper, DataAudit> {

    /**
     * 分页查询
     */
    public IPage<DataAudit> getPage(BaseQuery query) {
        // Leaves out the original and current value snapshot columns, so a page carries no
        // snapshot JSON; full snapshots come from getDetail.
        return lambdaQuery()
                .select(
                        DataAudit::getId,
                        DataAudit::getTableName,
                        DataAudit::getEntityId,
                        DataAudit::getEntityState,
                        DataAudit::getCurrentAction,
                        DataAudit::getUserId,
                        DataAudit::getCreateAt,
                        DataAudit::getUpdateAt
                )
                .orderByDesc(DataAudit::getId)
                .page(new Page<>(query.getPageNum(), query.getPageSize()));
    }

    /**
     * 查询详情
     */
    public DataAudit getDetail(String id) {
        // Loads the full row including both snapshots and throws a BusinessException when no row
        // has this id.
        return Optional.ofNullable(getById(id))
                .orElseThrow(() -> new BusinessException("审计记录不存在"));
    }

    /**
     * Matched against property names after lower-casing and removing underscores and hyphens, so
     * Access_Token or client-secret match too; any property named value is also masked.
     */
    private static final Set<String> SENSITIVE_KEYS = Set.of(
            "value", "password", "passwordhash", "token", "accesstoken", "refreshtoken",
            "secret", "clientsecret", "apikey", "privatekey", "authorization", "cookie");
    private final JsonMapper json;

    /**
     * Propagation.MANDATORY makes Spring reject the call when no transaction is active.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void record(String table, String id, String entityState, Object before, Object after) {
        recordAll(table, List.of(new DataChange(id, entityState, before, after)));
    }

    /**
     * Joins the caller's transaction, so the audit rows commit or roll back with the change they
     * describe.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void recordAll(String table, List<DataChange> changes) {
        if (!enabled) return;
        // More than 1000 changes are rejected before any row is written; exactly 1000 is allowed.
        if (changes.size() > 1000)
            throw new BusinessException("数据审计每批最多 1000 条，请分批提交");
        // Action and user are read once, so every row of this call carries the same pair; without
        // an action context, table t is labelled internal:t.
        String action = Objects.requireNonNullElse(ActionContext.get(), "internal:" + table);
        String user = SecurityUtils.getUserId();
        // A batch is flushed at 100 rows, or before the running UTF-8 size of its snapshots would
        // pass 2 MiB (2,097,152 bytes).
        List<DataAudit> batch = new ArrayList<>(100);
        int bytes = 0;
        for (DataChange change : changes) {
            // A snapshot over the size limit throws here, after earlier batches of this call may
            // already have been sent to the mapper; whether they persist rests with the
            // surrounding transaction.
            var before = snapshot(change.before());
            var after = snapshot(change.after());
            int rowBytes = before.bytes() + after.bytes();
            // The non-empty check lets any row join an empty batch. Example: with rows of 512,000
            // bytes, four give 2,048,000; a fifth would give 2,560,000, so the four are flushed
            // first.
            if (!batch.isEmpty() && (batch.size() == 100 || bytes + rowBytes > 2 * 1024 * 1024)) {
                insertBatch(batch);
                batch.clear();
                bytes = 0;
            }
            DataAudit audit = new DataAudit();
            // Time-ordered ids keep the newest-first order of getPage.
            audit.setId(Uuid7.next());
            audit.setTableName(table);
            audit.setEntityId(change.id());
            audit.setEntityState(change.state());
            audit.setCurrentAction(action);
            // A null before or after object stores a null value here.
            audit.setOriginalValue(before.text());
            audit.setCurrentValue(after.text());
            audit.setUserId(user);
            batch.add(audit);
            bytes += rowBytes;
        }
        // Sends the last partial batch; an empty change list inserts nothing.
        if (!batch.isEmpty()) insertBatch(batch);
    }

    private void insertBatch(List<DataAudit> batch) {
        // Any difference between the mapper's row count and the batch size counts as failure.
        if (baseMapper.insertBatch(batch) != batch.size()) throw new BusinessException("数据审计保存失败");
    }

    private Snapshot snapshot(Object value) {
        if (value == null) return new Snapshot(null, 0);
        JsonNode node = redact(json.valueToTree(value));
        String snapshot = json.writeValueAsString(node);
        // Character count is checked first; 256 KiB is 262,144.
        if (snapshot.length() > 256 * 1024) throw new BusinessException("审计快照超过 256 KiB，请缩小本次变更或记录业务摘要");
        int bytes = snapshot.getBytes(StandardCharsets.UTF_8).length;
        // Non-ASCII text can pass the character check yet fail here: 100,000 CJK characters are
        // 300,000 UTF-8 bytes.
        if (bytes > 256 * 1024) throw new BusinessException("审计快照超过 256 KiB，请缩小本次变更或记录业务摘要");
        return new Snapshot(snapshot, bytes);
    }

    /**
     * Rewrites objects and arrays in place and returns the node to keep, which for a string may be
     * a new node.
     */
    private JsonNode redact(JsonNode node) {
        if (node instanceof ObjectNode object) {
            for (var entry : object.properties()) {
                String key = entry.getKey().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
                // A match becomes the text [REDACTED] whatever its type, even a nested object.
                if (SENSITIVE_KEYS.contains(key)) object.put(entry.getKey(), "[REDACTED]");
                else object.set(entry.getKey(), redact(entry.getValue()));
            }
        } else if (node instanceof ArrayNode array) {
            for (int i = 0; i < array.size(); i++) array.set(i, redact(array.get(i)));
        } else if (node.isString()) {
            String text = node.asString();
            // Strings over 4096 characters become their length plus SHA-256 hex digest; this runs
            // before the JSON check, so long embedded JSON is hashed, not parsed.
            if (text.length() > 4096) return json.valueToTree(Map.of("length", text.length(), "sha256", DigestUtil.sha256Hex(text)));
            String trimmed = text.stripLeading();
            // Text starting with { or [ after leading whitespace is tried as JSON; on success the
            // redacted tree replaces the string, so secrets inside it are masked too.
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    return redact(json.readTree(text));
                } catch (JacksonException ignored) {
                    // 非合法 JSON 时按普通字符串保留
                }
            }
        }
        return node;
    }

    /**
     * Carries the UTF-8 length so recordAll sums batch sizes without encoding again.
     */
    private record Snapshot(String text, int bytes) {
    }

    /**
     * Auditing stays off unless trace.data-audit.enabled is true.
     */
    @Value("${trace.data-audit.enabled:false}")
    private boolean enabled;
}
