/*
 * Declares the user conversions: from the entity to the edit form and to the current-user view,
 * and into a User entity from three sources: the edit form, an imported spreadsheet row and a
 * profile form.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.model.form.UserImportForm;
import com.talvero.account.model.form.UserProfileForm;
import com.talvero.account.model.vo.CurrentUserVO;

/**
 * @Description: 用户对象转换器
 */
public interface UserConverter {

    UserForm toForm(User entity);

    User toEntity(UserForm form);

    CurrentUserVO toCurrentUserVo(User entity);

    User toEntity(UserImportForm form);

    User toEntity(UserProfileForm form);
}
