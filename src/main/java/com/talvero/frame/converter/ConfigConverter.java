/*
 * Declares MapStruct conversions between Config, its form and its page view. Unmapped targets are
 * errors, so every target property must be mapped or listed as ignored, and a new field on Config,
 * ConfigForm or ConfigVO must be handled here.
 */
package com.talvero.frame.converter;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.talvero.frame.model.entity.Config;
import com.talvero.frame.model.form.ConfigForm;
import com.talvero.frame.model.vo.ConfigVO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

/**
 * 系统配置对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface ConfigConverter {

    ConfigVO toPageVo(Config config);

    /**
     * Applies the single-record toPageVo to each record of the page, so list rows follow the same
     * field rules.
     */
    default IPage<ConfigVO> toPageVo(IPage<Config> page) {
        return page.convert(this::toPageVo);
    }

    /**
     * Audit fields, remark and extend are not taken from the form.
     */
    @Mapping(target = "createAt", ignore = true)
    @Mapping(target = "updateAt", ignore = true)
    @Mapping(target = "createBy", ignore = true)
    @Mapping(target = "updateBy", ignore = true)
    @Mapping(target = "isDelete", ignore = true)
    @Mapping(target = "remark", ignore = true)
    @Mapping(target = "extend", ignore = true)
    @Mapping(target = "sortNumber", ignore = true)
    @Mapping(target = "isEnable", ignore = true)
    Config toEntity(ConfigForm form);

    ConfigForm toForm(Config entity);

}
