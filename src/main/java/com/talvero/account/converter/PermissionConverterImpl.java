/*
 * Implements PermissionConverter by copying properties one by one between Permission,
 * PermissionForm and PermissionVO; each method returns null when given null. The directions copy
 * different subsets. The view leaves out revision and keepAlive. The form adds both. The entity
 * built from a form gets the same fifteen fields that toForm copies, and the properties ignored on
 * the interface stay unset.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.model.vo.PermissionVO;

import org.springframework.stereotype.Component;

/**
 * @Description: 系统权限表对象转换器实现
 */
@Component
public class PermissionConverterImpl implements PermissionConverter {

    @Override
    public PermissionVO toVo(Permission entity) {
        // Null input gives null output here and in both other methods, never an empty object.
        if ( entity == null ) {
            return null;
        }

        PermissionVO permissionVO = new PermissionVO();

        // The children list is not set, so every view starts without children.
        permissionVO.setId( entity.getId() );
        permissionVO.setParentId( entity.getParentId() );
        permissionVO.setName( entity.getName() );
        permissionVO.setKind( entity.getKind() );
        permissionVO.setRouteName( entity.getRouteName() );
        permissionVO.setRoutePath( entity.getRoutePath() );
        permissionVO.setComponent( entity.getComponent() );
        permissionVO.setExternalUrl( entity.getExternalUrl() );
        permissionVO.setSortNumber( entity.getSortNumber() );
        permissionVO.setVisible( entity.getVisible() );
        permissionVO.setIcon( entity.getIcon() );
        permissionVO.setRedirect( entity.getRedirect() );
        // perm is copied as is, with no null or blank check.
        permissionVO.setPerm( entity.getPerm() );

        return permissionVO;
    }

    @Override
    public PermissionForm toForm(Permission entity) {
        if ( entity == null ) {
            return null;
        }

        PermissionForm permissionForm = new PermissionForm();

        // params, generateCrudButtons and buttonPermPrefix are not filled from the entity.
        permissionForm.setRevision( entity.getRevision() );
        permissionForm.setId( entity.getId() );
        permissionForm.setParentId( entity.getParentId() );
        permissionForm.setName( entity.getName() );
        permissionForm.setKind( entity.getKind() );
        permissionForm.setRouteName( entity.getRouteName() );
        permissionForm.setRoutePath( entity.getRoutePath() );
        permissionForm.setComponent( entity.getComponent() );
        permissionForm.setExternalUrl( entity.getExternalUrl() );
        permissionForm.setPerm( entity.getPerm() );
        permissionForm.setVisible( entity.getVisible() );
        permissionForm.setSortNumber( entity.getSortNumber() );
        permissionForm.setIcon( entity.getIcon() );
        permissionForm.setRedirect( entity.getRedirect() );
        // keepAlive reaches the form but not the view.
        permissionForm.setKeepAlive( entity.getKeepAlive() );

        return permissionForm;
    }

    @Override
    public Permission toEntity(PermissionForm permissionForm) {
        if ( permissionForm == null ) {
            return null;
        }

        Permission permission = new Permission();

        // Copying id means a form with an id gives an entity that carries it, and a form without
        // one gives a null id.
        permission.setId( permissionForm.getId() );
        permission.setSortNumber( permissionForm.getSortNumber() );
        permission.setRevision( permissionForm.getRevision() );
        permission.setParentId( permissionForm.getParentId() );
        permission.setName( permissionForm.getName() );
        permission.setKind( permissionForm.getKind() );
        permission.setRouteName( permissionForm.getRouteName() );
        permission.setRoutePath( permissionForm.getRoutePath() );
        permission.setComponent( permissionForm.getComponent() );
        permission.setExternalUrl( permissionForm.getExternalUrl() );
        permission.setPerm( permissionForm.getPerm() );
        permission.setVisible( permissionForm.getVisible() );
        permission.setIcon( permissionForm.getIcon() );
        permission.setRedirect( permissionForm.getRedirect() );
        // Fields such as type, code, method and treePath stay null, matching the ignore list on
        // the interface.
        permission.setKeepAlive( permissionForm.getKeepAlive() );

        return permission;
    }
}
