/*
 * Reads approval history for a process instance and adds approval comments to it. The paged query
 * and the stage-tracking query both pass their rows through fillComments, which loads comments for
 * all task IDs in one batch and writes them onto the rows in place. getLastFinished returns the
 * mapper row without filling its comment.
 */
package com.talvero.workflow.util;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.common.base.BaseQuery;
import com.talvero.workflow.mapper.WorkflowMapper;
import com.talvero.workflow.model.vo.ApprovalHistoryVO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 审批历史读模型辅助：负责分页、阶段追踪和最近完成记录的查询编排。
 */
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Component
@RequiredArgsConstructor
public class ApprovalHistoryHelper {

    /** 审批历史查询映射器。 */
    private final WorkflowMapper mapper;

    /**
     * 按流程实例查询审批历史分页。
     *
     * @param instanceId 流程实例 ID
     * @param query      分页参数
     * @return 审批历史分页
     */
    public Page<ApprovalHistoryVO> getPage(String instanceId, BaseQuery query) {
        // The mapper gets a new Page built from the query's page number and size, and the same
        // page comes back with its records' comments filled.
        Page<ApprovalHistoryVO> page = mapper.getPage(new Page<>(query.getPageNum(), query.getPageSize()), instanceId);
        fillComments(page.getRecords());
        return page;
    }

    /**
     * 查询用于阶段追踪的审批历史。
     *
     * @param instanceId 流程实例 ID
     * @return 审批历史列表
     */
    public List<ApprovalHistoryVO> getStageHistory(String instanceId) {
        List<ApprovalHistoryVO> rows = mapper.getStageHistory(instanceId);
        fillComments(rows);
        return rows;
    }

    /** 按任务 ID 批量回填审批意见。 */
    private void fillComments(List<ApprovalHistoryVO> rows) {
        // Null task IDs are dropped and repeats collapse, so three rows sharing one task request
        // one comment; with no task IDs the comment query is skipped.
        List<String> taskIds = rows.stream().map(ApprovalHistoryVO::getTaskId).filter(Objects::nonNull).distinct().toList();
        if (taskIds.isEmpty()) {
            return;
        }
        // Null texts are filtered out because Collectors.toMap rejects null values; a second
        // non-null comment for the same task ID makes it throw IllegalStateException.
        Map<String, String> comments = mapper.getComments(taskIds).stream()
                .filter(row -> row.text() != null)
                .collect(Collectors.toMap(WorkflowMapper.Comment::taskId, WorkflowMapper.Comment::text));
        // Every row's comment is overwritten, so a row with no matching comment or with a null
        // task ID ends up with null.
        rows.forEach(row -> row.setComment(comments.get(row.getTaskId())));
    }

    /**
     * 查询流程实例最近完成的一条任务历史。
     *
     * @param instanceId 流程实例 ID
     * @return 最近完成的任务历史
     */
    public ApprovalHistoryVO getLastFinished(String instanceId) {
        return mapper.getLastFinished(instanceId);
    }
}
