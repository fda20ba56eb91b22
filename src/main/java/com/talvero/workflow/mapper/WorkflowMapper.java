package com.talvero.workflow.mapper;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.workflow.model.vo.ApprovalHistoryVO;
import com.talvero.workflow.model.vo.RejectTargetVO;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Workflow query mapper.
 */
@Mapper
public interface WorkflowMapper {

    /**
     * Page query for approval history.
     *
     * @param page             MyBatis page
     * @param id               process instance ID
     */
    Page<ApprovalHistoryVO> getPage(Page<ApprovalHistoryVO> page,
                                    @Param("id") String id);

    /**
     * Approval history of the stages.
     */
    List<ApprovalHistoryVO> getStageHistory(@Param("id") String id);

    /**
     * Information for the last finished node.
     */
    ApprovalHistoryVO getLastFinished(@Param("id") String id);

    /**
     * Nodes the current node can be rejected to.
     */
    List<RejectTargetVO> getRejectTargets(@Param("id") String id,
                                          @Param("current") String current);

    /**
     * IDs of the executed nodes.
     */
    List<String> getExecutedIds(@Param("id") String id);

    /**
     * Latest definition IDs for the given definition keys.
     */
    List<String> getLatestDefinitionIds(@Param("keys") Collection<String> keys);

    /**
     * Batch-read the comments of the given tasks.
     */
    List<Comment> getComments(@Param("taskIds") Collection<String> taskIds);

    /**
     * Raw engine comment row. Long text is held in {@code fullMessage}, short text in
     * {@code message}.
     */
    record Comment(String taskId, String message, byte[] fullMessage) {

        /**
         * Return the effective comment text: {@code fullMessage} decoded as UTF-8 if present,
         * otherwise {@code message}.
         */
        public String text() {
            // fullMessage takes precedence even when message is also set. Only a null fullMessage
            // falls back to message, which may itself be null.
            return fullMessage == null ? message : new String(fullMessage, StandardCharsets.UTF_8);
        }
    }
}
