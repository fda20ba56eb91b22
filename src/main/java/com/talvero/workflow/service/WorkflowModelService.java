package com.talvero.workflow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.form.service.FormReferences;
import com.talvero.workflow.model.form.ModelForm;
import com.talvero.workflow.model.form.ModelXmlForm;
import com.talvero.workflow.model.query.WorkflowModelQuery;
import com.talvero.workflow.model.vo.ModelVO;
import com.talvero.workflow.model.vo.ModelXmlVO;

import java.util.List;

/**
 * 流程模型服务
 */
public interface WorkflowModelService extends FormReferences {

    /** 模型分页列表 */
    Page<ModelVO> getModelPage(WorkflowModelQuery queryParams);

    /** 新建模型 */
    boolean saveModel(ModelForm formData);

    /** 更新模型基本信息 */
    boolean updateModel(String id, ModelForm formData);

    /** 删除模型 */
    void removeModels(List<String> ids);

    /** 获取模型 BPMN XML */
    ModelXmlVO getModelXml(String id);

    /** 保存模型 BPMN XML */
    boolean saveModelXml(String id, ModelXmlForm formData);

    /** 部署模型 */
    void deployModel(String id);
}
