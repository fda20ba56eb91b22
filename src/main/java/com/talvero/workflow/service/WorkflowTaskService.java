package com.talvero.workflow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.workflow.model.form.CompleteTaskForm;
import com.talvero.workflow.model.form.RejectTaskForm;
import com.talvero.workflow.model.query.WorkflowTaskQuery;
import com.talvero.workflow.model.vo.DoneTaskVO;
import com.talvero.workflow.model.vo.RejectTargetVO;
import com.talvero.workflow.model.vo.TaskDetailVO;
import com.talvero.workflow.model.vo.TodoTaskVO;

import java.util.List;

/**
 * 流程任务服务
 */
public interface WorkflowTaskService {

    /** 待办任务分页列表 */
    Page<TodoTaskVO> getTodoTaskPage(WorkflowTaskQuery queryParams);

    /** 已办任务分页列表 */
    Page<DoneTaskVO> getDoneTaskPage(WorkflowTaskQuery queryParams);

    /** 获取任务详情 */
    TaskDetailVO getTaskDetail(String taskId);

    /** 可驳回的目标节点列表 */
    List<RejectTargetVO> listRejectTargets(String taskId);

    /** 完成（通过）任务 */
    void completeTask(String taskId, CompleteTaskForm formData);

    /** 驳回任务 */
    void rejectTask(String taskId, RejectTaskForm formData);

    /** AI 生成审批摘要 */
    String aiSummarizeTask(String taskId);
}
