/*
 * Declares MapStruct mappings between the Permission entity, its form and its view. With
 * unmappedTargetPolicy ERROR, any target property that is neither mapped nor ignored fails
 * generation. Each ignore list must therefore name every target field that should stay unfilled.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.model.vo.PermissionVO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

/**
 * @Description: 系统权限表对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface PermissionConverter {

    /**
     * children is not copied, so each view comes out with no child list set.
     */
    @Mapping(target = "children", ignore = true)
    PermissionVO toVo(Permission entity);

    /**
     * These three form properties are not filled from the entity and stay unset.
     */
    @Mapping(target = "params", ignore = true)
    @Mapping(target = "generateCrudButtons", ignore = true)
    @Mapping(target = "buttonPermPrefix", ignore = true)
    PermissionForm toForm(Permission entity);

    /**
     * The entity is built only from the route and menu fields of the form. Audit columns, flags
     * and the other listed attributes stay null on the result.
     */
    @Mapping(target = "createBy", ignore = true)
    @Mapping(target = "updateBy", ignore = true)
    @Mapping(target = "isDelete", ignore = true)
    @Mapping(target = "isEnable", ignore = true)
    @Mapping(target = "createAt", ignore = true)
    @Mapping(target = "updateAt", ignore = true)
    @Mapping(target = "code", ignore = true)
    @Mapping(target = "remark", ignore = true)
    @Mapping(target = "extend", ignore = true)
    @Mapping(target = "type", ignore = true)
    @Mapping(target = "treePath", ignore = true)
    @Mapping(target = "method", ignore = true)
    @Mapping(target = "target", ignore = true)
    @Mapping(target = "address", ignore = true)
    @Mapping(target = "params", ignore = true)
    Permission toEntity(PermissionForm permissionForm);


}
