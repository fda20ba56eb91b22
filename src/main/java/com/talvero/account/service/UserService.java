package com.talvero.account.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.MailUpdateForm;
import com.talvero.account.model.form.PasswordUpdateForm;
import com.talvero.account.model.form.PasswordVerifyForm;
import com.talvero.account.model.form.PhoneUpdateForm;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.model.form.UserProfileForm;
import com.talvero.account.model.query.UserQuery;
import com.talvero.account.model.vo.CurrentUserVO;
import com.talvero.account.model.vo.UserExportVO;
import com.talvero.account.model.vo.UserOptionVO;
import com.talvero.account.model.vo.UserPageVO;
import com.talvero.account.model.vo.UserProfileVO;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.security.model.SecurityUser;

import java.util.List;
import java.util.function.Consumer;

/**
 * 用户服务类
 */
public interface UserService extends IService<User> {

    /**
     * 获取用户分页列表
     *
     * @param query 查询参数
     * @return 用户分页列表
     */
    IPage<UserPageVO> getUserPage(UserQuery query);

    /**
     * 获取用户表单详情
     *
     * @param userId 用户 ID
     * @return 用户表单
     */
    UserForm getUserFormData(String userId);

    /**
     * 新增用户
     *
     * @param formData 用户表单
     * @return 是否成功
     */
    boolean saveUser(UserForm formData);

    /**
     * 修改用户
     *
     * @param userId   用户 ID
     * @param formData 用户表单
     * @return 是否成功
     */
    boolean updateUser(String userId, UserForm formData);

    /**
     * 修改用户状态
     *
     * @param id       用户 ID
     * @param isEnable 是否启用
     * @return 是否成功
     */
    boolean updateUserStatus(String id, Boolean isEnable);

    /**
     * 删除用户
     *
     * @param ids 用户 ID
     * @return 是否成功
     */
    boolean deleteUsers(String ids);

    /**
     * 根据用户名获取用户认证信息
     *
     * @param username 用户名
     * @return 认证用户信息
     */
    SecurityUser getAuthInfoByUsername(String username);

    /**
     * 导出用户列表（分批）
     *
     * @param queryParams 查询参数
     * @param batchConsumer 处理每批数据的回调
     */
    void exportUsers(UserQuery queryParams, Consumer<List<UserExportVO>> batchConsumer);

    /**
     * 获取当前登录用户个人信息
     *
     * @return 当前用户信息
     */
    CurrentUserVO getCurrentUserInfo();

    /**
     * 获取用户资料
     *
     * @param userId 用户 ID
     * @return 用户资料
     */
    UserProfileVO getUserProfile(String userId);

    /**
     * 更新用户个人资料
     *
     * @param formData 用户资料表单
     * @return 是否成功
     */
    boolean updateUserProfile(UserProfileForm formData);

    /**
     * 修改用户密码
     *
     * @param userId   用户 ID
     * @param formData 密码修改表单
     * @return 是否成功
     */
    boolean changeUserPassword(String userId, PasswordUpdateForm formData);

    /**
     * 重置用户密码
     *
     * @param userId  用户 ID
     * @param password 新密码
     * @return 是否成功
     */
    boolean resetUserPassword(String userId, String password);

    /**
     * 发送手机验证码
     *
     * @param phone 手机号
     * @return 是否成功
     */
    boolean sendPhoneCode(String phone);

    /**
     * 绑定/修改手机
     *
     * @param formData 手机修改表单
     * @return 是否成功
     */
    boolean bindOrChangePhone(PhoneUpdateForm formData);

    /**
     * 发送邮箱验证码
     *
     * @param mail 邮箱
     */
    void sendMailCode(String mail);

    /**
     * 绑定/修改邮箱
     *
     * @param formData 邮箱修改表单
     * @return 是否成功
     */
    boolean bindOrChangeMail(MailUpdateForm formData);

    /**
     * 解绑手机
     *
     * @param formData 密码校验表单
     * @return 是否成功
     */
    boolean unbindPhone(PasswordVerifyForm formData);

    /**
     * 解绑邮箱
     *
     * @param formData 密码校验表单
     * @return 是否成功
     */
    boolean unbindMail(PasswordVerifyForm formData);

    /**
     * 获取用户下拉选项（按关键词搜索）
     */
    IPage<UserOptionVO> getUserOptions(BaseQuery queryParams, String keywords);

    /**
     * 按用户 ID 批量获取下拉选项
     */
    List<UserOptionVO> getUserOptions(List<String> ids);

    /**
     * 根据手机号获取用户认证信息
     */
    SecurityUser getAuthInfoByPhone(String phoneNumber);
}
