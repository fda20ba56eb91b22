/*
 * Copies organization fields one by one between the Org entity, its form and its view object. Each
 * direction returns null for null input.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.Org;
import com.talvero.account.model.form.OrgForm;
import com.talvero.account.model.vo.OrgVO;

import org.springframework.stereotype.Component;

/**
 * @Description: 部门
 */
@Component
public class OrgConverterImpl implements OrgConverter {

    @Override
    public OrgForm toForm(Org entity) {
        if ( entity == null ) {
            return null;
        }

        OrgForm orgForm = new OrgForm();

        // The form carries revision but no timestamps, so an edited form can go back through
        // toEntity with its revision kept.
        orgForm.setRevision( entity.getRevision() );
        orgForm.setId( entity.getId() );
        orgForm.setName( entity.getName() );
        orgForm.setCode( entity.getCode() );
        orgForm.setParentId( entity.getParentId() );
        orgForm.setIsEnable( entity.getIsEnable() );
        orgForm.setSortNumber( entity.getSortNumber() );

        return orgForm;
    }

    @Override
    public OrgVO toVo(Org entity) {
        if ( entity == null ) {
            return null;
        }

        OrgVO orgVO = new OrgVO();

        // The view exposes create and update times but leaves out revision.
        orgVO.setId( entity.getId() );
        orgVO.setParentId( entity.getParentId() );
        orgVO.setName( entity.getName() );
        orgVO.setCode( entity.getCode() );
        orgVO.setSortNumber( entity.getSortNumber() );
        orgVO.setIsEnable( entity.getIsEnable() );
        orgVO.setCreateAt( entity.getCreateAt() );
        orgVO.setUpdateAt( entity.getUpdateAt() );

        return orgVO;
    }

    @Override
    public Org toEntity(OrgForm orgForm) {
        if ( orgForm == null ) {
            return null;
        }

        Org org = new Org();

        // Only the seven fields the form carries are set; timestamps and any other entity fields
        // stay null on the new Org.
        org.setId( orgForm.getId() );
        org.setSortNumber( orgForm.getSortNumber() );
        org.setIsEnable( orgForm.getIsEnable() );
        org.setRevision( orgForm.getRevision() );
        org.setName( orgForm.getName() );
        org.setCode( orgForm.getCode() );
        org.setParentId( orgForm.getParentId() );

        return org;
    }
}
