/*
 * Implements config CRUD over the MyBatis-Plus base service, using ConfigConverter to map between
 * the entity, the form and the page view. A create starts a fresh revision. An update reads the
 * current row, checks the form's revision against it, then writes, and treats a zero-row update as
 * a conflict.
 */
package com.talvero.frame.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.exception.ConflictException;
import com.talvero.frame.converter.ConfigConverter;
import com.talvero.frame.mapper.ConfigMapper;
import com.talvero.frame.model.entity.Config;
import com.talvero.frame.model.form.ConfigForm;
import com.talvero.frame.model.query.ConfigQuery;
import com.talvero.frame.model.vo.ConfigVO;
import com.talvero.frame.service.ConfigService;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@RequiredArgsConstructor
public class ConfigServiceImpl extends ServiceImpl<ConfigMapper, Config> implements ConfigService {

    private final ConfigConverter configConverter;

    @Override
    public IPage<ConfigVO> getPage(ConfigQuery queryParams) {
        // 查询参数
        Page<Config> page = new Page<>(queryParams.getPageNum(), queryParams.getPageSize());
        // A blank or null keyword adds no filter. For the keyword "mail", a row matches when its
        // config key or its config name contains "mail".
        String keywords = queryParams.getKeywords();

        // 查询数据
        LambdaQueryWrapper<Config> query = new LambdaQueryWrapper<Config>()
                .and(StringUtils.isNotBlank(keywords), q -> q
                        .like(Config::getConfigKey, keywords)
                        .or()
                        .like(Config::getConfigName, keywords)
                )
                .orderByAsc(Config::getId);
        Page<Config> pageList = page(page, query);
        return configConverter.toPageVo(pageList);
    }

    /**
     * 新增配置
     *
     * @param configForm 配置表单对象
     * @return true|false
     */
    @Override
    public boolean add(ConfigForm configForm) {
        Config config = configConverter.toEntity(configForm);
        // 新增乐观锁
        config.setId(null);
        config.setRevision(0L);
        return this.save(config);
    }

    /**
     * 获取配置表单数据
     *
     * @param id 配置ID
     * @return 配置表单实体
     */
    @Override
    public ConfigForm getForm(String id) {
        // Spring's Assert throws IllegalArgumentException with this message when no row has the
        // ID.
        Config entity = this.getById(id);
        Assert.notNull(entity,"配置不存在");
        return configConverter.toForm(entity);
    }

    /**
     * 修改配置
     *
     * @param id         配置ID
     * @param configForm 配置表单对象
     * @return true|false
     */
    @Override
    public boolean update(String id, ConfigForm configForm) {
        Config current = this.getById(id);
        Assert.notNull(current, "配置不存在");
        // The stored row is checked against the revision the client loaded, before anything is
        // written.
        current.checkRevision(configForm.getRevision());
        Config config = configConverter.toEntity(configForm);
        // The path ID overrides any ID carried in the form.
        config.setId(id);
        boolean isChanged = this.updateById(config);
        // A false result means no row was updated and is raised as a conflict, so a normal return
        // is always true.
        if(!isChanged) {
            throw new ConflictException();
        }

        return true;
    }

    /**
     * 删除配置
     *
     * @param id 配置ID
     * @return true|false
     */
    @Override
    public boolean delete(String id) {
        return this.removeById(id);
    }
}
