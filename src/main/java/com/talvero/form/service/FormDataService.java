package com.talvero.form.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.form.model.query.FormDataQuery;
import com.talvero.form.model.vo.FormDataVO;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * 表单数据 业务接口
 */
public interface FormDataService {

    /**
     * 保存表单数据
     *
     * @param formKey 表单唯一标识
     * @param data    表单数据  field -> value 映射
     * @return 是否成功
     */
    boolean saveFormData(String formKey, Map<String, Object> data);

    /**
     * 保存流程审批表单数据
     *
     * @param formKey 表单唯一标识
     * @param data    表单数据  field -> value 映射
     * @return 数据ID
     */
    String saveWorkflowFormData(String formKey, Map<String, Object> data);

    /**
     * 保存公开表单数据（匿名提交）
     *
     * @param formKey 表单唯一标识
     * @param data    表单数据  field -> value 映射
     * @param clientIp 提交者IP
     * @return 是否成功
     */
    boolean savePublicFormData(String formKey, Map<String, Object> data, String clientIp);

    /**
     * 分页查询表单数据
     *
     * @param formKey   表单唯一标识
     * @param formDataQuery 表单数据分页查询条件
     * @return 表单数据分页对象
     */
    Page<FormDataVO> getFormDataPage(String formKey, FormDataQuery formDataQuery);

    /**
     * 查询表单数据详情
     *
     * @param dataId 数据ID
     * @return 表单数据对象
     */
    FormDataVO getFormDataDetail(String dataId);

    /**
     * 查询表单数据详情
     *
     * @param formKey 表单唯一标识
     * @param dataId 数据ID
     * @return 表单数据对象
     */
    FormDataVO getFormDataDetail(String formKey, String dataId);

    /**
     * 导出表单数据（按查询条件）
     *
     * @param formKey       表单唯一标识
     * @param formDataQuery 表单数据查询条件
     * @param outputStream  导出文件的输出流
     */
    void exportData(String formKey, FormDataQuery formDataQuery, OutputStream outputStream);

    /**
     * 修改表单数据
     *
     * @param dataId 数据ID
     * @param data   表单数据  field -> value 映射
     */
    void updateFormData(String dataId, Map<String, Object> data);

    /**
     * 批量删除表单数据
     *
     * @param formKey 表单唯一标识
     * @param dataIds 数据ID集合
     */
    void removeFormData(String formKey, List<String> dataIds);

}
