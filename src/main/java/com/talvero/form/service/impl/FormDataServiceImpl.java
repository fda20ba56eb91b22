/*
 * Stores, lists, exports, updates and deletes submitted records of a form. The three submit entry
 * points check the form's state in different ways, then share persistFormData. That method filters
 * the payload through FormRuleValidator, syncs attachments under the "form-data" owner type, and
 * saves a row tagged with the form's current version. Detail, update and export read the snapshot
 * of each record's own version, so a record is judged by the rules it was submitted under. Export
 * streams id-ordered batches into one Excel workbook, with one or more sheets per version, behind
 * a two-permit semaphore, a row cap and a 120-second deadline.
 */
package com.talvero.form.service.impl;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.idev.excel.ExcelWriter;
import cn.idev.excel.FastExcel;
import cn.idev.excel.write.metadata.WriteSheet;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.RateLimitException;
import com.talvero.common.ratelimit.RedisSlidingWindowRateLimiter;
import com.talvero.common.result.ResultCode;
import com.talvero.common.support.file.service.FileBinding;
import com.talvero.common.util.Uuid7;
import com.talvero.form.enums.FormStatusEnum;
import com.talvero.form.mapper.FormDataMapper;
import com.talvero.form.mapper.FormSnapshotMapper;
import com.talvero.form.model.entity.FormData;
import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.entity.FormSnapshot;
import com.talvero.form.model.query.FormDataQuery;
import com.talvero.form.model.vo.FormDataVO;
import com.talvero.form.service.FormDataService;
import com.talvero.form.service.FormDefinitionService;
import com.talvero.form.util.FormRuleValidator;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单数据服务实现类。提交、过滤、附件绑定与分页编排；规则判定委托给 {@link FormRuleValidator}。
 */
@Slf4j
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "features", name = "form", havingValue = "true")
@Service
public class FormDataServiceImpl extends ServiceImpl<FormDataMapper, FormData> implements FormDataService {

    private final FormDefinitionService formDefinitionService;
    private final FormSnapshotMapper formSnapshotMapper;
    private final RedisSlidingWindowRateLimiter rateLimiter;
    /**
     * Attachment binding keyed by the "form-data" owner type and the record id: it is synced on
     * save and update, and cleared on delete.
     */
    private final FileBinding files;

    /**
     * Public submissions are capped at 10 per form key and client IP within the one-minute window
     * below.
     */
    private static final int PUBLIC_SUBMIT_LIMIT = 10;
    private static final Duration PUBLIC_SUBMIT_WINDOW = Duration.ofMinutes(1);
    /**
     * At most two exports run at once on this bean; tryAcquire fails fast instead of queueing, so
     * a third caller gets the busy error at once.
     */
    private final Semaphore exports = new Semaphore(2);

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean saveFormData(String formKey, Map<String, Object> formDataMap) {
        // Whether the form may be filled is decided by getFillableForm; any save failure surfaces
        // as an exception from persistFormData.
        return persistFormData(formDefinitionService.getFillableForm(formKey), formDataMap) != null;
    }

    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("isAuthenticated()")
    @Override
    public String saveWorkflowFormData(String formKey, Map<String, Object> formDataMap) {
        FormDefinition form = formDefinitionService.getByFormKey(formKey);
        // The workflow path requires only PUBLISHED status and does not check the public flag; it
        // returns the new record id to the caller.
        if (!FormStatusEnum.PUBLISHED.getValue().equals(form.getStatus())) {
            throw new BusinessException("表单未发布或已停用");
        }
        return persistFormData(form, formDataMap);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean savePublicFormData(String formKey, Map<String, Object> formDataMap, String clientIp) {
        FormDefinition form = formDefinitionService.getByFormKey(formKey);
        // Integer.valueOf(1).equals treats a null isPublic as not public, so such a form is
        // rejected.
        if (!FormStatusEnum.PUBLISHED.getValue().equals(form.getStatus())
                || !Integer.valueOf(1).equals(form.getIsPublic())) {
            throw new BusinessException("表单不存在或未开放公开访问");
        }
        // The rate check runs only after the form has passed the state check above.
        checkPublicSubmitLimit(formKey, clientIp);
        log.debug("公开表单匿名提交  formKey={}  ip={}", formKey, clientIp);
        return persistFormData(form, formDataMap) != null;
    }

    /** 规则校验—过滤—附件绑定—保存，各提交入口共用。 */
    private String persistFormData(FormDefinition form, Map<String, Object> raw) {
        // Only the validated and filtered map is stored; the raw input is never persisted
        // directly.
        Map<String, Object> data = FormRuleValidator.validateAndFilter(form.getFormJson(), raw);
        FormData formData = new FormData();
        formData.setId(Uuid7.next());
        formData.setFormId(form.getId());
        // The version at submit time ties this row to the snapshot that detail, update and export
        // later load.
        formData.setFormVersion(form.getVersion());
        formData.setDataJson(JSONUtil.toJsonStr(data));
        // Attachments are derived from the filtered data, so files referenced only by dropped
        // fields are not bound.
        FormRuleValidator.Attachments attachments = FormRuleValidator.attachments(form.getFormJson(), data);
        files.sync("form-data", formData.getId(), attachments.files(), attachments.html());
        // A false save throws, which marks the transaction for rollback.
        if (!this.save(formData)) {
            throw new BusinessException("表单数据保存失败");
        }
        return formData.getId();
    }

    private void checkPublicSubmitLimit(String formKey, String clientIp) {
        String countKey = StrUtil.format("form:public:submit:{}:{}", formKey, clientIp);
        Long count = rateLimiter.count(countKey, PUBLIC_SUBMIT_WINDOW.toMillis(), PUBLIC_SUBMIT_LIMIT);
        // A null count is treated as allowed; with a limit of 10, a count of 10 passes and 11 is
        // rejected.
        if (count != null && count > PUBLIC_SUBMIT_LIMIT) {
            throw new RateLimitException(ResultCode.REQUEST_CONCURRENCY_LIMIT_EXCEEDED);
        }
    }

    @Override
    public Page<FormDataVO> getFormDataPage(String formKey, FormDataQuery query) {
        FormDefinition form = formDefinitionService.getByFormKey(formKey);
        int pageNum = query.getPageNum();
        int pageSize = query.getPageSize();
        Page<FormDataVO> page = new Page<>(pageNum, pageSize);
        // Page number and size come straight from the query, and rows are limited to this form's
        // id by the mapper call.
        return baseMapper.getFormDataPage(page, form.getId(), query);
    }

    @Override
    @Transactional(readOnly = true, timeout = 120)
    public void exportData(String formKey, FormDataQuery query, OutputStream output) {
        if (!exports.tryAcquire()) {
            throw new BusinessException("导出任务繁忙，请稍后重试");
        }
        try {
            // This deadline matches the 120-second transaction timeout and is checked before every
            // batch query.
            long deadline = System.nanoTime() + Duration.ofSeconds(120).toNanos();
            FormDefinition form = formDefinitionService.getByFormKey(formKey);
            // The count uses the same scope as the export itself; exactly 100000 rows is still
            // allowed.
            if (baseMapper.selectCount(scope(form.getId(), query)) > 100_000) {
                throw new BusinessException("单次最多导出 100000 条，请缩小数据范围");
            }
            // Lists the distinct versions in ascending order; each version gets its own sheet or
            // sheets with its own columns.
            List<Integer> versions = baseMapper.selectObjs(scope(form.getId(), query)
                    .select("form_version").groupBy("form_version").orderByAsc("form_version")).stream()
                    .map(value -> (Integer) value).toList();
            // autoCloseStream(false) leaves the caller's output stream open after the writer
            // closes.
            try (ExcelWriter writer = FastExcel.write(output).autoCloseStream(false).build()) {
                int sheetNo = 0;
                // An empty range still yields a valid workbook with one sheet that holds only a
                // header.
                if (versions.isEmpty()) {
                    writer.write(List.of(), FastExcel.writerSheet(sheetNo, "暂无数据")
                            .head(List.of(List.of("记录ID"))).build());
                }
                for (int version : versions) {
                    // Column titles come from this version's snapshot; a missing snapshot makes
                    // getSnapshot throw, which aborts the whole export.
                    Map<String, String> schemaFields = FormRuleValidator.resolveTitles(
                            getSnapshot(form.getId(), version).getFormJson());
                    Number longestValue = (Number) baseMapper.selectObjs(scope(form.getId(), query)
                            .select("COALESCE(MAX(OCTET_LENGTH(data_json)), 0)").eq("form_version", version)).get(0);
                    // Columns equal the ceiling of the longest byte length divided by 29999, with
                    // a minimum of 1. For example, 65000 bytes gives (65000+29998)/29999 = 3. Byte
                    // length is never below the UTF-16 length, and each chunk holds at least 29999
                    // chars, so the whole JSON fits.
                    int jsonColumns = (int) Math.max(1, (longestValue.longValue() + 29_998) / 29_999);
                    // 16384 is Excel's column limit; the 4 fixed columns are record ID, submitter,
                    // version and time.
                    if (schemaFields.size() + jsonColumns + 4 > 16_384) {
                        throw new BusinessException("数据超出 Excel 列数限制");
                    }
                    List<List<String>> head = new ArrayList<>();
                    head.add(List.of("记录ID"));
                    // The header order follows schemaFields iteration, the same order used when
                    // each row is filled.
                    schemaFields.forEach((key, title) -> head.add(List.of(title + " [" + key + "]")));
                    for (int i = 1; i <= jsonColumns; i++) head.add(List.of("完整数据JSON-" + i));
                    head.addAll(List.of(List.of("提交人ID"), List.of("版本"), List.of("提交时间")));
                    // Keyset paging on id > lastId in id order avoids OFFSET scans; lastId
                    // advances to the last id of each batch.
                    String lastId = "";
                    int written = 0;
                    int sheetPart = 1;
                    WriteSheet sheet = FastExcel.writerSheet(sheetNo++, "v" + version + "-" + sheetPart).head(head).build();
                    while (true) {
                        // Throwing here still closes the writer and releases the semaphore through
                        // the try blocks.
                        if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
                            throw new BusinessException("导出已取消或超时，请缩小数据范围");
                        }
                        List<FormData> records = baseMapper.selectList(scope(form.getId(), query)
                                .eq("form_version", version).gt("id", lastId).orderByAsc("id")
                                .last("LIMIT 200"));
                        if (records.isEmpty()) break;
                        List<List<Object>> rows = new ArrayList<>(records.size());
                        for (FormData record : records) {
                            JSONObject data = JSONUtil.parseObj(record.getDataJson());
                            List<Object> row = new ArrayList<>();
                            row.add(record.getId());
                            schemaFields.keySet().forEach(key -> {
                                String value = data.get(key) == null ? "" : data.get(key).toString();
                                // Values over 30000 chars are cut at a surrogate-safe point and
                                // marked; the full value stays in the JSON columns.
                                row.add(value.length() > 30_000
                                        ? value.substring(0, textEnd(value, 0)) + "…（完整值见JSON）" : value);
                            });
                            String json = record.getDataJson();
                            int start = 0;
                            // Slices the JSON into consecutive chunks; once start reaches the end,
                            // the remaining columns get empty strings.
                            for (int i = 0; i < jsonColumns; i++) {
                                int end = textEnd(json, start);
                                row.add(json.substring(start, end));
                                start = end;
                            }
                            row.add(record.getCreateBy());
                            row.add(version);
                            // A null creation time becomes an empty cell; otherwise it uses
                            // Hutool's standard date-time pattern.
                            row.add(record.getCreateAt() == null ? "" : record.getCreateAt().format(DatePattern.NORM_DATETIME_FORMATTER));
                            rows.add(row);
                        }
                        writer.write(rows, sheet);
                        lastId = records.get(records.size() - 1).getId();
                        written += records.size();
                        // A batch shorter than 200 means no rows remain, which saves one empty
                        // query.
                        if (records.size() < 200) break;
                        // This is checked only after a full batch of 200, so a sheet rolls over at
                        // exactly 100000 rows into sheet v{version}-{n+1} with the same header.
                        if (written >= 100_000) {
                            sheet = FastExcel.writerSheet(sheetNo++, "v" + version + "-" + (++sheetPart)).head(head).build();
                            written = 0;
                        }
                    }
                }
            }
        } finally {
            exports.release();
        }
    }

    /** 导出数据范围基础 QueryWrapper，供条数防护与分批导出复用。 */
    private QueryWrapper<FormData> scope(String formId, FormDataQuery query) {
        // Limits the scope to the form and an optional half-open creation range, startAt inclusive
        // and endAt exclusive.
        return new QueryWrapper<FormData>().eq("form_id", formId)
                .ge(query.getStartAt() != null, "create_at", query.getStartAt())
                .lt(query.getEndAt() != null, "create_at", query.getEndAt());
    }

    /**
     * Returns a cut point at most 30000 chars past start. If the char just before the cut is a
     * high surrogate, the cut moves back one. For example, a high surrogate at index 29999 gives
     * 29999, so the pair is not split.
     */
    private int textEnd(String value, int start) {
        int end = Math.min(value.length(), start + 30_000);
        if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) end--;
        return end;
    }

    @Override
    public FormDataVO getFormDataDetail(String dataId) {
        // This lookup has no form scope; an unknown id yields null through toDetail.
        return toDetail(getById(dataId));
    }

    @Override
    public FormDataVO getFormDataDetail(String formKey, String dataId) {
        // 按表单 Key 限定查询范围
        FormDefinition form = formDefinitionService.getByFormKey(formKey);
        // Requiring the form id means an id belonging to another form returns null.
        FormData entity = this.getOne(new LambdaQueryWrapper<FormData>()
                .eq(FormData::getId, dataId)
                .eq(FormData::getFormId, form.getId()));
        return toDetail(entity);
    }

    /** 将实体转换为携带表单结构定义的详情 VO。 */
    private FormDataVO toDetail(FormData entity) {
        if (entity == null) {
            return null;
        }
        FormDataVO vo = new FormDataVO();
        vo.setId(entity.getId());
        vo.setFormVersion(entity.getFormVersion());
        vo.setDataJson(entity.getDataJson());
        vo.setCreateBy(entity.getCreateBy());
        vo.setCreateAt(entity.getCreateAt());

        // A missing or blank snapshot throws instead of returning a detail without its schema.
        FormSnapshot snapshot = getSnapshot(entity.getFormId(), entity.getFormVersion());
        vo.setFormJson(snapshot.getFormJson());
        vo.setOptionsJson(snapshot.getOptionsJson());
        return vo;
    }

    private FormSnapshot getSnapshot(String formId, Integer version) {
        FormSnapshot snapshot = formSnapshotMapper.selectOne(new LambdaQueryWrapper<FormSnapshot>()
                .eq(FormSnapshot::getFormId, formId)
                .eq(FormSnapshot::getVersion, version));
        if (snapshot == null || StrUtil.isBlank(snapshot.getFormJson())) {
            throw new BusinessException("表单版本规则不存在");
        }
        return snapshot;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void removeFormData(String formKey, List<String> ids) {
        FormDefinition form = formDefinitionService.getByFormKey(formKey);
        // The form is resolved before the id check, so an unknown key fails first. Between 1 and
        // 1000 ids are accepted.
        if (ids == null || ids.isEmpty() || ids.size() > 1000) {
            throw new BusinessException("请选择 1–1000 条表单数据");
        }
        // 按 ID 加锁查询，先清理附件，再删除同批数据行。
        List<FormData> datas = this.list(new LambdaQueryWrapper<FormData>()
                .eq(FormData::getFormId, form.getId())
                .in(FormData::getId, ids)
                .orderByAsc(FormData::getId)
                .last("FOR UPDATE"));
        // Only ids that exist in this form have their attachments cleared.
        if (!datas.isEmpty()) {
            files.clear("form-data", datas.stream().map(FormData::getId).toList());
        }
        // The delete repeats the form filter, so ids from other forms are left untouched.
        this.remove(new LambdaQueryWrapper<FormData>().eq(FormData::getFormId, form.getId()).in(FormData::getId, ids));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateFormData(String dataId, Map<String, Object> formDataMap) {
        // The row stays locked until commit, so a concurrent update on the same record waits; the
        // lookup is not scoped by form.
        FormData formData = this.getOne(new LambdaQueryWrapper<FormData>()
                .eq(FormData::getId, dataId)
                .last("FOR UPDATE"));
        if (formData == null) {
            throw new BusinessException("表单数据不存在");
        }
        FormSnapshot snapshot = getSnapshot(formData.getFormId(), formData.getFormVersion());

        // 基于该条记录原始版本的规则重新校验，避免被最新版表单结构影响
        Map<String, Object> data = FormRuleValidator.validateAndFilter(snapshot.getFormJson(), formDataMap);
        // Attachments are re-derived from the filtered data under the old version's schema and
        // resynced to this record's id.
        FormRuleValidator.Attachments attachments = FormRuleValidator.attachments(snapshot.getFormJson(), data);
        files.sync("form-data", formData.getId(), attachments.files(), attachments.html());
        formData.setDataJson(JSONUtil.toJsonStr(data));
        // A false result is reported as changed data and rolls the transaction back, including the
        // attachment sync call's database work.
        if (!this.updateById(formData)) {
            throw new BusinessException("表单数据已变化，请刷新重试");
        }
    }
}
