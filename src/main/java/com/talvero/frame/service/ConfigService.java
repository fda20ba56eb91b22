/*
 * Declares config operations on top of the MyBatis-Plus IService: a keyword-filtered page query,
 * create, read as a form, update by ID and delete by ID.
 */
package com.talvero.frame.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.frame.model.entity.Config;
import com.talvero.frame.model.form.ConfigForm;
import com.talvero.frame.model.query.ConfigQuery;
import com.talvero.frame.model.vo.ConfigVO;

public interface ConfigService extends IService<Config> {

    IPage<ConfigVO> getPage(ConfigQuery queryParams);

    boolean add(ConfigForm configForm);

    ConfigForm getForm(String id);

    boolean update(String id, ConfigForm configForm);

    boolean delete(String id);
}
