/*
 * Implements user account operations over the user table: paged listing and streaming export,
 * create, update and delete together with their role, org, identity and notice rows,
 * authentication lookups, the current user's profile, and password, phone and mail changes. Most
 * account writes first call writes.acquire() and then userRoleService.checkUserAccess. Writes that
 * change roles, orgs, username, enabled state or password end by revoking that user's sessions.
 * Phone and mail binding takes two steps: a send method stores a code in Redis for five minutes,
 * and the bind method consumes it after re-reading the user row with FOR UPDATE. Avatar changes go
 * through an optional FileBinding bean.
 */
package com.talvero.account.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.converter.UserConverter;
import com.talvero.account.mapper.UserIdentityMapper;
import com.talvero.account.mapper.UserMapper;
import com.talvero.account.model.dto.UserName;
import com.talvero.account.model.entity.Org;
import com.talvero.account.model.entity.Role;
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
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.OrgService;
import com.talvero.account.service.RolePermissionService;
import com.talvero.account.service.RoleService;
import com.talvero.account.service.UserOrgService;
import com.talvero.account.service.UserRoleService;
import com.talvero.account.service.UserService;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.mybatis.QuerySort;
import com.talvero.common.security.model.RoleDataScope;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.session.SessionService;
import com.talvero.common.security.token.SecureTokenGenerator;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.support.file.service.FileBinding;
import com.talvero.common.support.mail.service.MailService;
import com.talvero.common.support.sms.SmsTypeEnum;
import com.talvero.common.support.sms.service.SmsService;
import com.talvero.frame.enums.DictCodeEnum;
import com.talvero.frame.mapper.UserNoticeMapper;
import com.talvero.frame.model.entity.UserNotice;
import com.talvero.frame.model.vo.DictItemOptionVO;
import com.talvero.frame.service.DictItemService;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService {

    /**
     * Acquired at the start of most write paths, and in updateUserProfile only when an avatar is
     * sent; saveUser and resetUserPassword encode the password before acquiring it.
     */
    private final AccountWriteLock writes;
    /**
     * Sort whitelist passed to QuerySort.parse, mapping request keys to columns written with the
     * u. alias; createUserPage looks for the exact string "u.id" in the parsed result.
     */
    private static final Map<String, String> SORT_FIELDS = Map.of(
            "id", "u.id",
            "username", "u.username",
            "createAt", "u.create_at",
            "updateAt", "u.update_at");

    private final PasswordEncoder passwordEncoder;
    private final UserRoleService userRoleService;
    private final UserOrgService userOrgs;
    private final UserIdentityMapper userIdentityMapper;
    private final OrgService orgService;
    private final RoleService roleService;
    private final RolePermissionService rolePermissionService;
    private final SmsService smsService;
    private final MailService mailService;
    private final StringRedisTemplate redisTemplate;
    private final SessionService sessionService;
    private final DictItemService dictItemService;
    private final UserConverter userConverter;
    /**
     * Resolved with getIfAvailable on each avatar change, so the service works without a
     * FileBinding bean and only avatar changes then fail.
     */
    private final ObjectProvider<FileBinding> files;

    /**
     * A null next means the avatar is not being changed, and a null previous counts as empty, so
     * replaceAvatar(null, "") and replaceAvatar("a", "a") both return without touching the
     * binding; otherwise a missing binding throws BusinessException, which rolls back a
     * transactional caller.
     */
    private void replaceAvatar(String previous, String next) {
        if (next == null || Objects.equals(StrUtil.nullToEmpty(previous), next)) {
            return;
        }
        FileBinding binding = files.getIfAvailable();
        if (binding == null) {
            throw new BusinessException("当前宿主不提供文件绑定，请通过 Web API 修改头像");
        }
        binding.replace(previous, next);
    }

    /**
     * Notice receipt rows, deleted in batches of 500 by deleteUsers before the users themselves
     * are removed.
     */
    private final UserNoticeMapper notices;

    // ==================== 用户查询 ====================

    /**
     * 获取用户分页列表
     */
    @Override
    @Transactional(readOnly = true)
    public IPage<UserPageVO> getUserPage(UserQuery queryParams) {
        // 查询参数
        Page<UserPageVO> page = createUserPage(queryParams, queryParams.getPageSize());

        // 查询数据
        Page<UserPageVO> result = this.baseMapper.getUserPage(page, queryParams);
        // Org and role names for the whole page come from one listNames call, grouped by user id,
        // instead of one query per row.
        Map<String, List<UserName>> names = names(result.getRecords().stream().map(UserPageVO::getId).toList());
        result.getRecords().forEach(row -> {
            // Both name lists are read from the same grouped rows and split by kind; a user with
            // no rows gets an empty string, not null.
            row.setOrgName(joinNames(names, row.getId(), "org"));
            row.setRoleNames(joinNames(names, row.getId(), "role"));
        });
        return result;
    }

    /**
     * An empty id list returns an empty map without querying, so listNames is never called with an
     * empty IN list.
     */
    private Map<String, List<UserName>> names(List<String> ids) {
        return ids.isEmpty() ? Map.of()
                : this.baseMapper.listNames(ids).stream()
                        .collect(Collectors.groupingBy(UserName::userId));
    }

    /**
     * Joins with commas, in the order listNames returned them, the names of one kind for one user;
     * rows (u1,org,A), (u1,role,R), (u1,org,B) give "A,B" for "org" and "R" for "role".
     */
    private String joinNames(Map<String, List<UserName>> names, String id, String kind) {
        return names.getOrDefault(id, List.of()).stream()
                .filter(row -> kind.equals(row.kind()))
                .map(UserName::name).collect(Collectors.joining(","));
    }

    /** 用户列表 page 的公共构造：排序解析 + OrderItem 收尾 */
    private <T> Page<T> createUserPage(UserQuery queryParams, long pageSize) {
        // The parsed list is appended to below, so QuerySort.parse must return a mutable list.
        List<OrderItem> orders = QuerySort.parse(queryParams.getSort(), SORT_FIELDS);
        // With no requested sort, the most recently updated users come first, and creation time
        // breaks ties.
        if (orders.isEmpty()) {
            orders.add(OrderItem.desc("u.update_at"));
            orders.add(OrderItem.desc("u.create_at"));
        }
        // A u.id tiebreaker is appended unless the sort already names it, so rows with equal sort
        // values keep a fixed order across page requests; sorting by username adds "u.id desc"
        // after it, while sorting by id leaves the list as parsed.
        if (orders.stream().noneMatch(order -> "u.id".equals(order.getColumn()))) {
            orders.add(OrderItem.desc("u.id"));
        }
        // Page size is a parameter so exportUsers can use a fixed 200 while getUserPage uses the
        // requested size.
        Page<T> page = new Page<>(queryParams.getPageNum(), pageSize);
        page.addOrder(orders);
        return page;
    }

    /**
     * 获取用户表单详情
     *
     * @param userId 用户ID
     * @return 用户表单数据
     */
    @Override
    public UserForm getUserFormData(String userId) {
        // Access is checked before the form is loaded; checkUserAccess takes a list, so the single
        // id is wrapped.
        userRoleService.checkUserAccess(List.of(userId));
        UserForm form = this.baseMapper.getUserFormData(userId);
        if (form == null)
            throw new BusinessException("用户不存在");
        // Org ids come from userOrgs and replace whatever the form query put in that field.
        form.setOrgIds(this.userOrgs.getList(userId));
        return form;
    }

    // ==================== 用户增删改 ====================

    /**
     * 新增用户
     *
     * @param userForm 用户表单数据
     * @return 是否成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveUser(UserForm userForm) {
        // 随机初始密码：无人知晓，由管理员重置后方可登录
        String defaultEncryptPwd = passwordEncoder.encode(UUID.randomUUID().toString());

        // The initial password is encoded above, before this call, so hashing happens before
        // acquisition.
        this.writes.acquire();
        // The id is cleared so the insert generates one, and revision starts at 0; any id or
        // revision sent in the form is ignored.
        User entity = userConverter.toEntity(userForm);
        entity.setId(null);
        entity.setRevision(0L);
        entity.setPassword(defaultEncryptPwd);
        // The new avatar is registered before the insert; with no avatar nothing is called, and a
        // missing binding aborts the save.
        replaceAvatar(null, entity.getAvatar());

        // 保存用户
        boolean result = this.save(entity);

        // Role and org links need the generated id, so they are written only after a successful
        // save.
        if (result) {
            // 保存用户角色
            userRoleService.replaceUserRoles(entity.getId(), userForm.getRoleIds());
            // 保存用户与组织机构关系
            this.userOrgs.update(entity.getId(), userForm.getOrgIds());
            // Access is checked on the saved user with its links in place; a failure throws and,
            // under rollbackFor = Exception.class, rolls back the user and its links.
            userRoleService.checkUserAccess(List.of(entity.getId()));
        }
        return result;
    }

    /**
     * 更新用户
     *
     * @param userId   用户ID
     * @param userForm 用户表单数据
     * @return 是否成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateUser(String userId, UserForm userForm) {
        // Takes the lock, checks access, then loads the row; checkRevision compares the form's
        // revision with the stored one before anything is written.
        this.writes.acquire();
        userRoleService.checkUserAccess(List.of(userId));
        User oldUser = this.getById(userId);
        Assert.notNull(oldUser, "用户不存在");
        oldUser.checkRevision(userForm.getRevision());

        User entity = userConverter.toEntity(userForm);
        entity.setId(userId);
        // The avatar goes to the binding only when the form sends one that differs from the stored
        // value.
        replaceAvatar(oldUser.getAvatar(), entity.getAvatar());

        // 保存用户信息
        boolean result = this.updateById(entity);
        // A false result means no row was updated, and this is reported as a conflict, which rolls
        // back the avatar step as well.
        if (!result) {
            throw new ConflictException();
        }

        // 保存用户角色
        boolean rolesChanged = userRoleService.replaceUserRoles(userId, userForm.getRoleIds());
        boolean orgsChanged = userOrgs.update(userId, userForm.getOrgIds());
        // && binds tighter than ||, so this reads (username sent and different) or (isEnable sent
        // and different); a null field in the form never counts as a change.
        boolean identityChanged = entity.getUsername() != null
                && !Objects.equals(oldUser.getUsername(), entity.getUsername())
                || entity.getIsEnable() != null
                        && !Objects.equals(oldUser.getIsEnable(), entity.getIsEnable());
        // Any change to roles, orgs, username or enabled state revokes the user's sessions, so no
        // session keeps the old values.
        if (rolesChanged || orgsChanged || identityChanged) {
            sessionService.revokeUserSessions(userId);
        }
        return result;
    }

    /**
     * 删除用户
     *
     * @param idsStr 用户ID，多个以英文逗号(,)分割
     * @return 是否成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteUsers(String idsStr) {
        // The lock is taken before the input is validated or split.
        this.writes.acquire();
        Assert.isTrue(StrUtil.isNotBlank(idsStr), "删除的用户数据为空");

        // Ids are split on commas and deduplicated in order, so "a,b,a" yields [a, b].
        List<String> ids = Arrays.stream(idsStr.split(",")).distinct().toList();
        // The 1000 cap bounds the size of the IN lists used by every statement below.
        if (ids.size() > 1000) {
            throw new BusinessException("每批最多删除 1000 个用户");
        }
        // Access is checked for all ids before any row is locked or deleted.
        this.userRoleService.checkUserAccess(ids);
        // Locks the users' rows in ascending id order before anything is deleted, and hands each
        // stored avatar to the file binding. A user without an avatar needs no binding.
        for (User user : this.list(new LambdaQueryWrapper<User>()
                .in(User::getId, ids).orderByAsc(User::getId).last("FOR UPDATE"))) {
            // An empty next value makes replaceAvatar pass the stored avatar to the binding; for a
            // user with a null avatar, previous becomes "" and equals next, so nothing is called.
            replaceAvatar(user.getAvatar(), "");
        }
        // Identity and user-role rows are deleted in batches through the shared helper, and org
        // links are cleared by updating each user to an empty org list.
        deleteUserLinks(this.userIdentityMapper, ids);
        deleteUserLinks(this.userRoleService.getBaseMapper(), ids);
        ids.forEach(id -> this.userOrgs.update(id, List.of()));
        List<String> receipts;
        // Receipts are deleted 500 ids at a time, and a full batch means more may remain; 1200
        // rows take batches of 500, 500 and 200, while exactly 500 rows cost one extra empty
        // select.
        do {
            receipts = this.notices.selectList(new LambdaQueryWrapper<UserNotice>()
                    .select(BaseEntity::getId)
                    .in(UserNotice::getUserId, ids)
                    .orderByAsc(BaseEntity::getId)
                    .last("LIMIT 500")).stream().map(BaseEntity::getId).toList();
            if (!receipts.isEmpty()) {
                this.notices.deleteByIds(receipts);
            }
        } while (receipts.size() == 500);

        // Users are removed only after all their link rows, and sessions are revoked only when
        // removeByIds reports success.
        boolean result = removeByIds(ids);
        if (result) {
            ids.forEach(sessionService::revokeUserSessions);
        }
        return result;
    }

    /**
     * Batched delete for any link table that has id and user_id columns: it selects only ids, 500
     * at a time in id order, deletes them, and stops after a short batch. The column names are
     * strings, so they are checked only when the SQL runs.
     */
    private <T extends BaseEntity> void deleteUserLinks(BaseMapper<T> mapper, List<String> users) {
        List<T> batch;
        do {
            batch = mapper.selectList(new QueryWrapper<T>()
                    .select("id")
                    .in("user_id", users)
                    .orderByAsc("id")
                    .last("LIMIT 500"));
            if (!batch.isEmpty()) {
                mapper.deleteByIds(batch.stream().map(BaseEntity::getId).toList());
            }
        } while (batch.size() == 500);
    }

    /**
     * 根据用户名获取认证信息
     *
     * @param username 用户名
     * @return 认证信息
     */
    @Override
    public SecurityUser getAuthInfoByUsername(String username) {
        // A null result for an unknown username is returned as is; otherwise data scopes are
        // derived from the user's role codes.
        SecurityUser securityUser = this.baseMapper.getAuthInfoByUsername(username);
        if (securityUser != null) {
            Set<String> roles = securityUser.getRoles();
            List<RoleDataScope> dataScopes = roleService.getRoleDataScopes(roles);
            securityUser.setDataScopes(dataScopes);
        }
        return securityUser;
    }

    /**
     * 根据手机号获取认证信息
     *
     * @param phone 手机号
     * @return 认证信息
     */
    @Override
    public SecurityUser getAuthInfoByPhone(String phone) {
        // A blank phone returns null without querying, so a blank value never reaches the phone
        // lookup.
        if (StrUtil.isBlank(phone)) {
            return null;
        }
        SecurityUser securityUser = this.baseMapper.getAuthInfoByPhone(phone);
        if (securityUser != null) {
            Set<String> roles = securityUser.getRoles();
            List<RoleDataScope> dataScopes = roleService.getRoleDataScopes(roles);
            securityUser.setDataScopes(dataScopes);
        }
        return securityUser;
    }

    /**
     * 流式导出用户，按页列出并交给调用方写出，全量结果不常驻内存
     *
     * @param queryParams 查询参数
     * @param writer      页数据消费者
     */
    @Override
    @Transactional(readOnly = true)
    public void exportUsers(UserQuery queryParams, Consumer<List<UserExportVO>> writer) {
        // Uses fixed 200-row pages in the same order as getUserPage; setSearchCount(false) skips
        // the count query because the loop stops on a short or empty page, not on a total.
        Page<UserExportVO> page = createUserPage(queryParams, 200);
        page.setSearchCount(false);

        // Gender codes are mapped to labels once, before paging; Collectors.toMap throws if two
        // dictionary items share a value.
        Map<String, String> genders = dictItemService.getDictItems(DictCodeEnum.GENDER.getValue())
                .stream()
                .collect(Collectors.toMap(DictItemOptionVO::getValue, DictItemOptionVO::getLabel));

        // With 450 matching rows, pages 1 and 2 return 200 each and are written, page 3 returns 50
        // and is written, and the loop ends; with exactly 400 rows a third query comes back empty
        // and breaks.
        long current = 1;
        while (true) {
            page.setCurrent(current);
            List<UserExportVO> rows = this.baseMapper.listExportUsers(page, queryParams);
            if (rows.isEmpty()) {
                break;
            }
            Map<String, List<UserName>> names = names(rows.stream().map(UserExportVO::getId).toList());
            rows.forEach(row -> {
                row.setOrgName(joinNames(names, row.getId(), "org"));
                // An unknown gender code passes through unchanged rather than becoming null.
                row.setGender(genders.getOrDefault(row.getGender(), row.getGender()));
            });
            // Each page goes to the writer before the next page is read, so this method holds one
            // page at a time.
            writer.accept(rows);
            if (rows.size() < page.getSize()) {
                break;
            }
            current++;
        }
    }

    /**
     * 获取登录用户信息
     *
     * @return 用户信息
     */
    @Override
    public CurrentUserVO getCurrentUserInfo() {
        // The user is looked up by the username in the security context, reading only the columns
        // the VO needs.
        String username = SecurityUtils.getUsername();

        // 获取用户基本信息
        User user = this.getOne(new LambdaQueryWrapper<User>()
                .eq(User::getUsername, username)
                .select(BaseEntity::getId, User::getUsername, User::getNick, User::getAvatar,
                        User::getGender));
        Assert.notNull(user, "用户不存在");
        CurrentUserVO userInfoVo = userConverter.toCurrentUserVo(user);

        // 获取用户多个组织
        List<String> orgIds = this.userOrgs.getList(user.getId());
        userInfoVo.setOrgIds(orgIds);
        // Org names drop blanks and are sorted before joining; with no orgs, orgName keeps
        // whatever value the converter set.
        if (!orgIds.isEmpty()) {
            userInfoVo.setOrgName(this.orgService.listByIds(orgIds).stream()
                    .map(Org::getName)
                    .filter(CharSequenceUtil::isNotBlank)
                    .sorted()
                    .collect(Collectors.joining(",")));
        }

        // 获取用户角色
        Set<String> roles = SecurityUtils.getRoles();
        // Roles come from the security context rather than the database, so they are the roles of
        // the current session.
        userInfoVo.setRoles(roles);
        // 获取角色名称
        if (CollectionUtil.isNotEmpty(roles)) {
            // Role names keep the query's order in a LinkedHashSet, which drops blanks and
            // duplicate names.
            Set<String> roleNames = roleService.list(
                    new LambdaQueryWrapper<Role>()
                            .in(Role::getCode, roles)
                            .select(Role::getName))
                    .stream()
                    .map(Role::getName)
                    .filter(CharSequenceUtil::isNotBlank)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            userInfoVo.setRoleNames(roleNames);
        }

        // 获取权限
        if (CollectionUtil.isNotEmpty(roles)) {
            // Permissions are resolved from the same session role codes and left unset when there
            // are none.
            Set<String> perms = rolePermissionService.getRolePermsByRoleCodes(roles);
            userInfoVo.setPerms(perms);
        }

        return userInfoVo;
    }

    // ==================== 当前用户资料 ====================

    /**
     * 获取用户详情
     */
    @Override
    @Transactional(readOnly = true)
    public UserProfileVO getUserProfile(String userId) {
        // Returns null for an unknown id; otherwise names are filled by the same helpers as the
        // page query, using a one-element id list.
        UserProfileVO profile = this.baseMapper.getUserProfile(userId);
        if (profile != null) {
            Map<String, List<UserName>> names = names(List.of(userId));
            profile.setOrgName(joinNames(names, userId, "org"));
            profile.setRoleNames(joinNames(names, userId, "role"));
        }
        return profile;
    }

    /**
     * 修改用户基础资料
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateUserProfile(UserProfileForm formData) {
        // The lock is taken only when an avatar is sent; other profile edits run without it.
        if (formData.getAvatar() != null) {
            this.writes.acquire();
        }
        String userId = SecurityUtils.getUserId();
        // At least one field must be sent; birthday has its own flag, so sending it as null clears
        // the column instead of being ignored.
        if (formData.getNick() == null && formData.getAvatar() == null && formData.getGender() == null
                && formData.getName() == null && !formData.isBirthdaySpecified()) {
            throw new BusinessException("请修改至少一个字段");
        }
        // The stored avatar is read so replaceAvatar can receive it as the previous value; an
        // unchanged avatar makes no binding call.
        if (formData.getAvatar() != null) {
            User current = this.getById(userId);
            if (current == null) {
                throw new BusinessException("用户不存在");
            }
            replaceAvatar(current.getAvatar(), formData.getAvatar());
        }
        // Only sent fields are set, each by its own condition, and revision is incremented in SQL,
        // so a form read before this edit fails checkRevision in updateUser.
        return this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(User::getId, userId)
                .set(formData.getNick() != null, User::getNick, formData.getNick())
                .set(formData.getAvatar() != null, User::getAvatar, formData.getAvatar())
                .set(formData.getGender() != null, User::getGender, formData.getGender())
                .set(formData.getName() != null, User::getName, formData.getName())
                .set(formData.isBirthdaySpecified(), User::getBirthday, formData.getBirthday()));
    }

    // ==================== 密码与联系方式 ====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean changeUserPassword(String userId, PasswordUpdateForm data) {
        // This path takes no lock and makes no access check; the supplied old password must match
        // the stored hash.
        User user = this.getById(userId);
        if (user == null) {
            throw new BusinessException("用户不存在");
        }
        String oldPassword = data.getOldPassword();
        // Checks run in this order: old password, then new password different from the stored one,
        // then confirmation, so a wrong old password is reported first even when the confirmation
        // also differs.
        if (!passwordEncoder.matches(oldPassword, user.getPassword())) {
            throw new BusinessException("原密码错误");
        }
        if (passwordEncoder.matches(data.getNewPassword(), user.getPassword())) {
            throw new BusinessException("新密码不能与原密码相同");
        }
        if (!Objects.equals(data.getNewPassword(), data.getConfirmPassword())) {
            throw new BusinessException("新密码和确认密码不一致");
        }
        // 条件更新：仅当密码未被并发修改时写入新密码
        boolean result = this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(User::getId, userId)
                .eq(User::getPassword, user.getPassword())
                .set(User::getPassword, this.passwordEncoder.encode(data.getNewPassword())));
        // If the hash changed between the read and this update, the old-hash condition matches no
        // row and a conflict is raised.
        if (!result)
            throw new ConflictException();
        // Sessions are revoked after every successful change, including for the caller.
        sessionService.revokeUserSessions(userId);
        return true;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean resetUserPassword(String userId, String password) {
        // Encoding runs before the lock is taken, as in saveUser.
        String encoded = passwordEncoder.encode(password);
        this.writes.acquire();
        userRoleService.checkUserAccess(List.of(userId));
        boolean result = this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(User::getId, userId)
                .set(User::getPassword, encoded));
        // An unknown id updates no row and returns false without revoking sessions.
        if (result) {
            sessionService.revokeUserSessions(userId);
        }
        return result;
    }

    @Override
    public boolean sendPhoneCode(String phone) {
        String currentUserId = SecurityUtils.getUserId();
        // A phone bound to another account is rejected; the current user is excluded, so a code
        // can be re-sent to one's own number.
        long phoneCount = this.count(new LambdaQueryWrapper<User>()
                .eq(User::getPhone, phone)
                .ne(User::getId, currentUserId));
        if (phoneCount > 0) {
            throw new BusinessException("手机号已被其他账号绑定");
        }

        // The generated code is stored only after the SMS is sent.
        String code = SecureTokenGenerator.generateCode();
        boolean result;
        // A send failure, thrown or returned as false, yields false and stores no code, so a later
        // bind finds none.
        try {
            result = this.smsService.send(phone, SmsTypeEnum.CHANGE_MOBILE,
                    Map.of("code", code));
        } catch (Exception e) {
            result = false;
            log.error("发送短信验证码失败", e);
        }

        if (result) {
            // The key depends only on the phone, so a new code for the same phone replaces the old
            // one and restarts the five-minute lifetime.
            String redisCacheKey = StrUtil.format("captcha:phone:{}", phone);
            redisTemplate.opsForValue().set(redisCacheKey, code,
                    Duration.ofMinutes(5));
        }

        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean bindOrChangePhone(PhoneUpdateForm form) {
        // The password is checked on a plain read, and the row is then re-read under lock and
        // compared, so the checks hold for the locked state.
        User user = lockVerifiedUser(verifyCurrentUser(form.getPassword()));
        String phone = form.getPhone();

        String redisKey = StrUtil.format("captcha:phone:{}", phone);
        // getAndDelete consumes the code even when it is wrong, and because Redis is outside the
        // database transaction, a later failure here does not restore it.
        verifyCode(redisKey, form.getCode());

        // The uniqueness check is repeated because another account may have bound the phone after
        // the code was sent.
        long phoneCount = this.count(
                new LambdaQueryWrapper<User>()
                        .eq(User::getPhone, phone)
                        .ne(BaseEntity::getId, user.getId()));
        if (phoneCount > 0) {
            throw new BusinessException("手机号已被其他账号绑定");
        }

        // Increments revision and sets the phone; sessions are not revoked.
        return this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(BaseEntity::getId, user.getId())
                .set(User::getPhone, phone));
    }

    @Override
    public void sendMailCode(String mail) {
        String currentUserId = SecurityUtils.getUserId();
        // A mail bound to another account is rejected, excluding the current user.
        long mailCount = this.count(new LambdaQueryWrapper<User>()
                .eq(User::getMail, mail)
                .ne(User::getId, currentUserId));
        if (mailCount > 0) {
            throw new BusinessException("邮箱已被其他账号绑定");
        }

        String code = SecureTokenGenerator.generateCode();
        // Unlike sendPhoneCode, a send failure propagates here, and the code is stored only after
        // send returns.
        mailService.send(mail, "邮箱验证码", "您的验证码为：" + code + "，请在5分钟内使用");

        String redisCacheKey = StrUtil.format("captcha:mail:{}", mail);
        redisTemplate.opsForValue().set(redisCacheKey, code,
                Duration.ofMinutes(5));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean bindOrChangeMail(MailUpdateForm form) {
        User user = lockVerifiedUser(verifyCurrentUser(form.getPassword()));
        String mail = form.getMail();

        // The key depends only on the mail, and the code is consumed whether or not it matches.
        String redisKey = StrUtil.format("captcha:mail:{}", mail);
        verifyCode(redisKey, form.getCode());

        // The mail is checked again against other accounts, now with the row locked.
        long mailCount = this.count(
                new LambdaQueryWrapper<User>()
                        .eq(User::getMail, mail)
                        .ne(BaseEntity::getId, user.getId()));
        if (mailCount > 0) {
            throw new BusinessException("邮箱已被其他账号绑定");
        }

        return this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(BaseEntity::getId, user.getId())
                .set(User::getMail, mail));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean unbindPhone(PasswordVerifyForm form) {
        User user = lockVerifiedUser(verifyCurrentUser(form.getPassword()));
        // Blank counts as unbound, so unbinding needs a non-blank phone.
        if (StrUtil.isBlank(user.getPhone())) {
            throw new BusinessException("当前账号未绑定手机号");
        }
        // set with a null value writes NULL to the column and increments revision.
        return this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(BaseEntity::getId, user.getId())
                .set(User::getPhone, null));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean unbindMail(PasswordVerifyForm form) {
        User user = lockVerifiedUser(verifyCurrentUser(form.getPassword()));
        // A blank mail counts as unbound and is rejected.
        if (StrUtil.isBlank(user.getMail())) {
            throw new BusinessException("当前账号未绑定邮箱");
        }
        return this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(BaseEntity::getId, user.getId())
                .set(User::getMail, null));
    }

    /**
     * Loads the session user and checks the password without locking; each caller passes the
     * result to lockVerifiedUser.
     */
    private User verifyCurrentUser(String password) {
        User user = this.getById(SecurityUtils.getUserId());
        if (user == null) {
            throw new BusinessException("用户不存在");
        }
        if (!passwordEncoder.matches(password, user.getPassword())) {
            throw new BusinessException("当前密码错误");
        }
        return user;
    }

    /**
     * Takes the lock, re-reads the row with FOR UPDATE, and rejects it if the row is gone or
     * disabled, or if its password hash or authVersion differs from the verified copy. Callers
     * work on the returned locked row.
     */
    private User lockVerifiedUser(User verified) {
        this.writes.acquire();
        User current = this.baseMapper.selectOne(new LambdaQueryWrapper<User>()
                .eq(BaseEntity::getId, verified.getId())
                .last("FOR UPDATE"));
        if (current == null
                || !Boolean.TRUE.equals(current.getIsEnable())
                || !Objects.equals(current.getPassword(), verified.getPassword())
                || !Objects.equals(current.getAuthVersion(), verified.getAuthVersion())) {
            throw new BusinessException("账号状态已变化，请重新验证");
        }
        return current;
    }

    /**
     * A blank cached value (expired or never sent) and a mismatch give different errors; a null
     * submitted code fails the mismatch check.
     */
    private void verifyCode(String key, String code) {
        String cached = redisTemplate.opsForValue().getAndDelete(key);
        if (StrUtil.isBlank(cached)) {
            throw new BusinessException("验证码已过期");
        }
        if (!Objects.equals(code, cached)) {
            throw new BusinessException("验证码错误");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateUserStatus(String userId, Boolean isEnable) {
        this.writes.acquire();
        userRoleService.checkUserAccess(List.of(userId));
        // isEnable is written as given and revision is incremented.
        boolean updated = this.update(new LambdaUpdateWrapper<User>()
                .setSql("revision = revision + 1")
                .eq(BaseEntity::getId, userId)
                .set(BaseEntity::getIsEnable, isEnable));
        // When a row was updated, any value other than TRUE, null included, revokes the user's
        // sessions; enabling does not.
        if (updated && !Boolean.TRUE.equals(isEnable)) {
            sessionService.revokeUserSessions(userId);
        }
        return updated;
    }

    // ==================== 用户选项 ====================

    @Override
    public IPage<UserOptionVO> getUserOptions(BaseQuery query, String keywords) {
        // Pages the options by keyword directly through the mapper, with no sort added and no
        // access check.
        return baseMapper.getOptions(
                new Page<>(query.getPageNum(), query.getPageSize()),
                keywords);
    }

    @Override
    public List<UserOptionVO> getUserOptions(List<String> ids) {
        // An empty list returns without querying, and duplicate ids are removed before the IN
        // query.
        return ids.isEmpty() ? List.of()
                : baseMapper.getOptionsByIds(ids.stream().distinct().toList());
    }

}
