/*
 * Copies role fields one by one between the Role entity, RoleForm and RolePageVO. Every direction
 * returns null for null input. Only toPageVo derives a value: it looks up the data scope's label
 * in DataScopeEnum.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.Role;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.vo.RolePageVO;
import com.talvero.common.enums.DataScopeEnum;

import org.springframework.stereotype.Component;

/**
 * @Description: 角色对象转换器实现
 */
@Component
public class RoleConverterImpl implements RoleConverter {

    /**
     * dataScopeLabel is null when the stored data scope matches no enum value.
     */
    @Override
    public RolePageVO toPageVo(Role role) {
        if ( role == null ) {
            return null;
        }

        RolePageVO rolePageVO = new RolePageVO();

        rolePageVO.setDataScope( role.getDataScope() );
        rolePageVO.setId( role.getId() );
        rolePageVO.setName( role.getName() );
        rolePageVO.setCode( role.getCode() );
        rolePageVO.setIsEnable( role.getIsEnable() );
        rolePageVO.setSortNumber( role.getSortNumber() );
        rolePageVO.setCreateAt( role.getCreateAt() );
        rolePageVO.setUpdateAt( role.getUpdateAt() );

        // Looks up the enum entry by the stored integer, so a scope that is also present in the
        // enum always yields that entry's label.
        DataScopeEnum dataScope = DataScopeEnum.getByValue( role.getDataScope() );
        rolePageVO.setDataScopeLabel( dataScope == null ? null : dataScope.getLabel() );

        return rolePageVO;
    }

    /**
     * Audit fields, remark and extend stay unset; the revision is taken from the form unchanged.
     */
    @Override
    public Role toEntity(RoleForm form) {
        if ( form == null ) {
            return null;
        }

        Role role = new Role();

        role.setId( form.getId() );
        role.setSortNumber( form.getSortNumber() );
        role.setIsEnable( form.getIsEnable() );
        // The revision is copied so that the entity carries the value the client read with the
        // form.
        role.setRevision( form.getRevision() );
        role.setCode( form.getCode() );
        role.setName( form.getName() );
        role.setDataScope( form.getDataScope() );

        return role;
    }

    /**
     * orgIds is left unset.
     */
    @Override
    public RoleForm toForm(Role bean) {
        if ( bean == null ) {
            return null;
        }

        RoleForm roleForm = new RoleForm();

        // The revision goes out with the form, which RoleForm's schema text says an update must
        // send back as received.
        roleForm.setRevision( bean.getRevision() );
        roleForm.setId( bean.getId() );
        roleForm.setCode( bean.getCode() );
        roleForm.setName( bean.getName() );
        roleForm.setDataScope( bean.getDataScope() );
        roleForm.setIsEnable( bean.getIsEnable() );
        roleForm.setSortNumber( bean.getSortNumber() );

        return roleForm;
    }
}
