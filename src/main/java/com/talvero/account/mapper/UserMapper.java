/*
 * User mapper that adds paged listing, export, form and profile reads, login lookups by username
 * or phone, and id-to-name and option queries. The page and export queries carry the same
 * data-permission setting, naming alias u for both the organization and the user side, so their
 * mapped SQL has to keep the user table under that alias.
 */
package com.talvero.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.account.model.dto.UserName;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.model.query.UserQuery;
import com.talvero.account.model.vo.UserExportVO;
import com.talvero.account.model.vo.UserOptionVO;
import com.talvero.account.model.vo.UserPageVO;
import com.talvero.account.model.vo.UserProfileVO;
import com.talvero.common.annotation.DataPermission;
import com.talvero.common.security.model.SecurityUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户Mapper接口
 *
 */
@Mapper
public interface UserMapper extends BaseMapper<User> {

    /**
     * 获取用户分页列表
     *
     * @param queryParams 查询参数
     * @return {@link Page<UserPageVO>}
     */
    @DataPermission(orgAlias = "u", orgIdColumnName = "id", userAlias = "u", userOrg = true)
    Page<UserPageVO> getUserPage(Page<UserPageVO> page,
                                 @Param("queryParams") UserQuery queryParams
    );

    /**
     * 获取用户表单详情
     *
     * @param userId 用户ID
     * @return {@link UserForm}
     */
    UserForm getUserFormData(String userId);

    /**
     * 根据用户名获取认证信息
     *
     * @param username 用户名
     */
    SecurityUser getAuthInfoByUsername(String username);

    /**
     * Phone counterpart of the username lookup above, returning the same SecurityUser shape.
     */
    SecurityUser getAuthInfoByPhone(String phone);

    /**
     * Uses the same data-permission setting as the page query and also takes a Page, but returns a
     * plain List, so callers get rows without a filled Page object.
     */
    @DataPermission(orgAlias = "u", orgIdColumnName = "id", userAlias = "u", userOrg = true)
    List<UserExportVO> listExportUsers(Page<UserExportVO> page, @Param("queryParams") UserQuery queryParams);

    UserProfileVO getUserProfile(String userId);

    /**
     * Ids are bound as ids; each UserName in the result carries userId, kind and name.
     */
    List<UserName> listNames(@Param("ids")List<String> ids);

    /**
     * Paged option search, with the filter bound under the name keywords.
     */
    Page<UserOptionVO> getOptions(Page<UserOptionVO> page, @Param("keywords") String keywords);

    /**
     * Non-paged counterpart that fetches options for known ids.
     */
    List<UserOptionVO> getOptionsByIds(@Param("ids") List<String> ids);
}
