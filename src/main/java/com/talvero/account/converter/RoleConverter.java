/*
 * Declares MapStruct mappings for roles: entity to page view, a page-level wrapper over that, form
 * to entity, and entity to form. Unmatched targets are treated as errors at generation time.
 */
package com.talvero.account.converter;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.vo.RolePageVO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

/**
 * @Description: 角色对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface RoleConverter {

    /**
     * The label comes from looking up DataScopeEnum by the role's data scope value. When
     * getByValue returns null the label is null instead of throwing. When a match is found, the
     * lookup runs twice.
     */
    @Mapping(target = "dataScope", source = "dataScope")
    @Mapping(target = "dataScopeLabel", expression =
            "java(com.talvero.common.enums.DataScopeEnum.getByValue(role.getDataScope()) == null ? null : " +
                    "com.talvero.common.enums.DataScopeEnum.getByValue(role.getDataScope()).getLabel())")
    RolePageVO toPageVo(Role role);

    /**
     * Converts each record of the page through the single-role mapping and keeps the page's paging
     * data.
     */
    default IPage<RolePageVO> toPageVo(IPage<Role> page) {
        return page.convert(this::toPageVo);
    }

    /**
     * Audit times, authors, delete flag, remark and extend are not taken from the form and stay
     * null.
     */
    @Mapping(target = "createAt", ignore = true)
    @Mapping(target = "updateAt", ignore = true)
    @Mapping(target = "createBy", ignore = true)
    @Mapping(target = "updateBy", ignore = true)
    @Mapping(target = "isDelete", ignore = true)
    @Mapping(target = "remark", ignore = true)
    @Mapping(target = "extend", ignore = true)
    Role toEntity(RoleForm form);

    /**
     * orgIds is not derived from the role, so a form built here has no org selection.
     */
    @Mapping(target = "orgIds", ignore = true)
    RoleForm toForm(Role bean);

}
