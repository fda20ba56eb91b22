/*
 * Service over GenTable rows. It loads, saves and deletes a table's generation configuration by
 * table name, and asks AI to fill one in from a free-text requirement.
 */
package com.talvero.codegen.service;

import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.codegen.model.entity.GenTable;
import com.talvero.codegen.model.form.GenConfigForm;

/**
 * 代码生成配置服务
 */
public interface GenTableService extends IService<GenTable> {

    GenConfigForm getGenTableFormData(String tableName);

    void saveGenConfig(GenConfigForm formData);

    void deleteGenConfig(String tableName);

    GenConfigForm aiFillConfig(String tableName, String requirement);
}
