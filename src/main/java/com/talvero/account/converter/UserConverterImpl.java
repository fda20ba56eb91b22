/*
 * Implements UserConverter by copying fields between the User entity and its forms and views; each
 * method returns null for null input. Each source fills a different part of User. The general form
 * carries id, revision, enable flag and profile data. The import form carries only account and
 * contact fields. The profile form carries only personal details, so entities built from the last
 * two have no id.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.model.form.UserImportForm;
import com.talvero.account.model.form.UserProfileForm;
import com.talvero.account.model.vo.CurrentUserVO;

import org.springframework.stereotype.Component;

/**
 * @Description: 用户
 */
@Component
public class UserConverterImpl implements UserConverter {

    @Override
    public UserForm toForm(User entity) {
        if ( entity == null ) {
            return null;
        }

        UserForm userForm = new UserForm();

        // The form carries revision, so it can go back through toEntity(UserForm) with that
        // revision kept.
        userForm.setRevision( entity.getRevision() );
        userForm.setId( entity.getId() );
        userForm.setUsername( entity.getUsername() );
        userForm.setNick( entity.getNick() );
        userForm.setName( entity.getName() );
        userForm.setBirthday( entity.getBirthday() );
        userForm.setPhone( entity.getPhone() );
        userForm.setGender( entity.getGender() );
        userForm.setAvatar( entity.getAvatar() );
        userForm.setMail( entity.getMail() );
        userForm.setIsEnable( entity.getIsEnable() );

        return userForm;
    }

    @Override
    public User toEntity(UserForm form) {
        if ( form == null ) {
            return null;
        }

        User user = new User();

        // id, enable flag and revision come from the form, so an entity built here can refer to an
        // existing user.
        user.setId( form.getId() );
        user.setIsEnable( form.getIsEnable() );
        user.setRevision( form.getRevision() );
        user.setUsername( form.getUsername() );
        user.setNick( form.getNick() );
        user.setGender( form.getGender() );
        user.setName( form.getName() );
        user.setBirthday( form.getBirthday() );
        user.setAvatar( form.getAvatar() );
        user.setPhone( form.getPhone() );
        user.setMail( form.getMail() );

        return user;
    }

    @Override
    public CurrentUserVO toCurrentUserVo(User entity) {
        if ( entity == null ) {
            return null;
        }

        CurrentUserVO currentUserVO = new CurrentUserVO();

        // The entity id is exposed as userId; only five fields reach the current-user view.
        currentUserVO.setUserId( entity.getId() );
        currentUserVO.setUsername( entity.getUsername() );
        currentUserVO.setNick( entity.getNick() );
        currentUserVO.setAvatar( entity.getAvatar() );
        currentUserVO.setGender( entity.getGender() );

        return currentUserVO;
    }

    @Override
    public User toEntity(UserImportForm form) {
        if ( form == null ) {
            return null;
        }

        User user = new User();

        // Only username, nick, phone and mail are set; id, enable flag and every other field stay
        // null.
        user.setUsername( form.getUsername() );
        user.setNick( form.getNick() );
        user.setPhone( form.getPhone() );
        user.setMail( form.getMail() );

        return user;
    }

    @Override
    public User toEntity(UserProfileForm formData) {
        if ( formData == null ) {
            return null;
        }

        User user = new User();

        // The result has no id or username and holds only the five personal fields from the
        // profile form.
        user.setNick( formData.getNick() );
        user.setGender( formData.getGender() );
        user.setName( formData.getName() );
        user.setBirthday( formData.getBirthday() );
        user.setAvatar( formData.getAvatar() );

        return user;
    }
}
