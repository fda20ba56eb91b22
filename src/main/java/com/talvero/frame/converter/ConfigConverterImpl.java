/*
 * Spring bean implementing ConfigConverter with plain field copies. Each method returns null for
 * null input and otherwise builds a new object. toEntity and toForm carry revision in both
 * directions, so a form loaded from an entity can go back as an update with the revision it was
 * read at. toPageVo drops everything except id, name, key and value.
 */
package com.talvero.frame.converter;

import com.talvero.frame.model.entity.Config;
import com.talvero.frame.model.form.ConfigForm;
import com.talvero.frame.model.vo.ConfigVO;

import org.springframework.stereotype.Component;

@Component
public class ConfigConverterImpl implements ConfigConverter {

    @Override
    public ConfigVO toPageVo(Config config) {
        if (config == null) {
            return null;
        }
        ConfigVO configVO = new ConfigVO();
        configVO.setId(config.getId());
        configVO.setConfigName(config.getConfigName());
        configVO.setConfigKey(config.getConfigKey());
        configVO.setConfigValue(config.getConfigValue());
        return configVO;
    }

    /**
     * Audit fields, sortNumber, isEnable, remark and extend stay at their defaults on the new
     * entity.
     */
    @Override
    public Config toEntity(ConfigForm form) {
        if (form == null) {
            return null;
        }
        Config config = new Config();
        config.setId(form.getId());
        config.setRevision(form.getRevision());
        config.setConfigName(form.getConfigName());
        config.setConfigKey(form.getConfigKey());
        config.setConfigValue(form.getConfigValue());
        return config;
    }

    @Override
    public ConfigForm toForm(Config entity) {
        if (entity == null) {
            return null;
        }
        ConfigForm configForm = new ConfigForm();
        configForm.setRevision(entity.getRevision());
        configForm.setId(entity.getId());
        configForm.setConfigName(entity.getConfigName());
        configForm.setConfigKey(entity.getConfigKey());
        configForm.setConfigValue(entity.getConfigValue());
        return configForm;
    }
}
