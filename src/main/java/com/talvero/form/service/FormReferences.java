package com.talvero.form.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 表单引用 服务接口
 */
public interface FormReferences {

    /**
     * 批量查询表单被引用情况
     *
     * @param formKeys 表单唯一标识集合
     * @return 表单唯一标识 -> 引用来源名称集合
     */
    Map<String, Set<String>> getFormReferences(Collection<String> formKeys);

}
