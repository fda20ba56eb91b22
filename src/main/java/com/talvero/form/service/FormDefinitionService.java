package com.talvero.form.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.common.model.Option;
import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.form.FormDefinitionForm;
import com.talvero.form.model.form.FormPermissionForm;
import com.talvero.form.model.query.FormDefinitionQuery;
import com.talvero.form.model.vo.FormDefinitionPageVO;
import com.talvero.form.model.vo.FormPermissionVO;
import com.talvero.form.model.vo.FormRenderVO;

import java.util.List;

/**
 * 表单定义 业务接口
 */
public interface FormDefinitionService {

    /**
     * 分页查询表单定义
     *
     * @param formDefinitionQuery 表单定义分页查询条件
     * @return 表单定义分页对象
     */
    Page<FormDefinitionPageVO> getFormDefinitionPage(FormDefinitionQuery formDefinitionQuery);

    /**
     * 获取表单定义
     *
     * @param id 表单ID
     */
    FormDefinition getFormDefinition(String id);

    /**
     * 表单定义表单对象
     *
     * @param id 表单ID
     */
    FormDefinitionForm getFormDefinitionForm(String id);

    /**
     * 新增表单定义
     *
     * @param formDefinitionForm 表单定义表单对象
     * @return 是否成功
     */
    boolean saveFormDefinition(FormDefinitionForm formDefinitionForm);

    /**
     * 更新表单定义
     *
     * @param id   表单定义ID
     * @param formDefinitionForm 表单定义表单对象
     * @return 是否成功
     */
    boolean updateFormDefinition(String id, FormDefinitionForm formDefinitionForm);

    /**
     * 批量删除表单定义
     *
     * @param ids 表单定义ID集合
     */
    void removeFormDefinition(List<String> ids);

    /**
     * 发布表单定义
     *
     * @param id 表单定义ID
     * @return 是否成功
     */
    boolean publishFormDefinition(String id);

    /**
     * 停用表单定义
     *
     * @param id 表单定义ID
     * @return 是否成功
     */
    boolean disableFormDefinition(String id);

    /**
     * 查询表单渲染对象（form-create 规则）
     *
     * @param formKey 表单唯一标识
     * @return 表单渲染对象
     */
    FormRenderVO getFormRender(String formKey);

    /**
     * 公开查询表单渲染对象（用于匿名提交）
     *
     * @param formKey 表单唯一标识
     * @return 表单渲染对象
     */
    FormRenderVO getPublicFormRender(String formKey);

    /**
     * 根据表单唯一标识获取表单定义
     *
     * @param formKey 表单唯一标识
     * @return 表单定义
     */
    FormDefinition getByFormKey(String formKey);

    /**
     * 获取可填写的表单
     *
     * @param formKey 表单唯一标识
     * @return 表单定义
     */
    FormDefinition getFillableForm(String formKey);

    /**
     * 保存表单的菜单配置
     *
     * @param id                   表单定义ID
     * @param formPermissionForm 表单菜单配置表单对象
     * @return 是否成功
     */
    boolean saveFormPermission(String id, FormPermissionForm formPermissionForm);

    /**
     * 查询表单的菜单配置对象
     *
     * @param id 表单定义ID
     * @return 表单菜单配置对象
     */
    FormPermissionVO getFormPermission(String id);

    /**
     * 查询可关联的审批表单
     *
     * @return 审批表单下拉选项集合
     */
    List<Option<String>> listWorkflowFormOptions();

    /**
     * AI 生成表单规则 JSON
     *
     * @param prompt 需求描述
     * @return form-create 规则 JSON 数组字符串
     */
    String aiGenerateRule(String prompt);

}
