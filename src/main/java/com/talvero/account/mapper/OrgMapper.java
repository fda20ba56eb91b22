/*
 * Organization mapper with the generic CRUD methods, re-declaring selectList only to attach the
 * data-permission annotation.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.talvero.account.model.entity.Org;
import com.talvero.common.annotation.DataPermission;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 组织 Mapper 接口
 *
 */
@Mapper
public interface OrgMapper extends BaseMapper<Org> {

    /**
     * orgIdColumnName points at id because in this table the organization id is the row's own key,
     * not a foreign column.
     */
    @Override
    @DataPermission(orgIdColumnName = "id")
    List<Org> selectList(@Param(Constants.WRAPPER) Wrapper<Org> queryWrapper);
}
