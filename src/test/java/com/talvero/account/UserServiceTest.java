/*
 * Runs the user service end to end. It covers admin create, read, update and delete with an avatar
 * file reference and a revision check, Excel import through UserImportReader, and export with
 * gender labels. It also covers the option pickers, the signed-in user's profile and password, and
 * binding a phone and a mail address with codes read back from the captured SMS and mail messages.
 * Each test builds its own tagged org and users, signs in where the service acts on the current
 * user, and reads the stored User row to confirm what was saved.
 */
package com.talvero.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.idev.excel.FastExcel;

import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.MailUpdateForm;
import com.talvero.account.model.form.PasswordUpdateForm;
import com.talvero.account.model.form.PasswordVerifyForm;
import com.talvero.account.model.form.PhoneUpdateForm;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.model.form.UserImportForm;
import com.talvero.account.model.form.UserProfileForm;
import com.talvero.account.model.query.UserQuery;
import com.talvero.account.model.vo.CurrentUserVO;
import com.talvero.account.model.vo.UserExportVO;
import com.talvero.account.model.vo.UserOptionVO;
import com.talvero.account.model.vo.UserPageVO;
import com.talvero.account.model.vo.UserProfileVO;
import com.talvero.account.service.UserImportReader;
import cn.hutool.extra.spring.SpringUtil;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import com.talvero.common.base.BaseQuery;
import com.talvero.common.result.ExcelResult;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.service.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.support.TransactionTemplate;

/** J13–J17: user administration, import and export, pickers, the current user with its phone and mail. */
class UserServiceTest extends AccountTestBase {

    @Autowired
    FileManager files;
    @Autowired
    TransactionTemplate transaction;
    @Autowired
    PasswordEncoder passwords;
    @Autowired
    ConfigurableListableBeanFactory beans;

    @Test
    void administersUsersWithTheirAvatars() {
        String org = org("0", "U");
        // A one-byte PNG upload whose URL becomes the user's avatar, so the saved user holds a
        // reference to the file.
        FileInfo avatar = files.upload(new FileUpload("a.png", 1, "image/png", new ByteArrayResource(new byte[1]), true, null));
        UserForm form = userForm("u", org, GUEST_ROLE);
        form.setAvatar(avatar.getUrl());
        users.saveUser(form);

        // Every filter is set at once, including a create-date range from today to today and a
        // sort by username, so the row returned shows that each filter accepts the new user.
        UserQuery query = new UserQuery();
        query.setKeywords("u" + tag);
        query.setIsEnable(true);
        query.setOrgId(org);
        query.setRoleIds(List.of(GUEST_ROLE));
        query.setCreateAt(List.of(LocalDate.now(), LocalDate.now()));
        query.setSort(new String[] {"username,asc"});
        UserPageVO row = users.getUserPage(query).getRecords().get(0);
        assertThat(row).extracting(UserPageVO::getOrgName, UserPageVO::getRoleNames, UserPageVO::getAvatar)
                .containsExactly("组织U" + tag, "访客", avatar.getUrl());
        // A new user has no known password until an administrator sets one.
        assertThat(passwords.matches("123456", users.getById(row.getId()).getPassword())).isFalse();

        UserForm stored = users.getUserFormData(row.getId());
        // The form read back carries roles and orgs as lists, each holding the single value saved.
        assertThat(stored).extracting(UserForm::getRoleIds, UserForm::getOrgIds).containsExactly(List.of(GUEST_ROLE), List.of(org));
        stored.setNick("改名");
        assertThat(users.updateUser(row.getId(), stored)).isTrue();
        // The form still carries the revision it was read with.
        assertThatThrownBy(() -> users.updateUser(row.getId(), stored)).isInstanceOf(ConflictException.class);
        assertThat(users.updateUserStatus(row.getId(), false)).isTrue();
        // The reset stores a new hash, and the check below matches the plain text against it
        // through the encoder.
        assertThat(users.resetUserPassword(row.getId(), "secret9")).isTrue();
        User user = users.getById(row.getId());
        assertThat(user).extracting(User::getNick, User::getIsEnable).containsExactly("改名", false);
        assertThat(passwords.matches("secret9", user.getPassword())).isTrue();

        // The avatar is held through UserFileReference until the user is deleted.
        assertThatThrownBy(() -> transaction.executeWithoutResult(status -> files.release(avatar.getId())))
                .hasMessageContaining("仍被业务引用");
        // Deleting the user is what frees the avatar, and only after it does files.delete succeed
        // on the same file.
        assertThat(users.deleteUsers(row.getId())).isTrue();
        assertThat(users.getById(row.getId())).isNull();
        assertThat(files.delete(avatar.getId())).isTrue();
    }

    @Test
    void importsAnExcelFileAndExportsWithGenderLabels() {
        String org = org("0", "I");
        ByteArrayOutputStream excel = new ByteArrayOutputStream();
        // Four rows are written. The first i1 is valid. i2 has an empty gender and gives its org
        // and role by name. i3 has an unknown gender label. The last row repeats i1. Two valid
        // rows are expected, with errors only for rows 3 and 4.
        FastExcel.write(excel, UserImportForm.class).sheet("用户").doWrite(List.of(row("i1", "男", "I" + tag, "GUEST"),
                row("i2", "", "组织I" + tag, "访客"), row("i3", "不明", "I" + tag, "GUEST"), row("i1", "女", "I" + tag, "GUEST")));
        // The run holds several contexts; hutool's SpringUtil serves the last one started.
        new SpringUtil().postProcessBeanFactory(beans);
        // The reader is created with new instead of being taken from the context, which is why
        // SpringUtil is pointed at this context just above.
        UserImportReader reader = new UserImportReader();
        FastExcel.read(new ByteArrayInputStream(excel.toByteArray()), UserImportForm.class, reader).sheet().doRead();
        ExcelResult result = reader.getExcelResult();
        assertThat(List.of(result.getValidCount(), result.getInvalidCount())).containsExactly(2, 2);
        // Rows are numbered in the order they were written, so the unknown gender is reported on
        // row 3 and the repeated username on row 4.
        assertThat(result.getErrors()).containsExactly("第3行数据校验失败：性别不存在或未启用：不明", "第4行数据校验失败：用户名或唯一字段已存在");

        UserQuery query = new UserQuery();
        query.setOrgId(org);
        query.setSort(new String[] {"username,asc"});
        List<UserExportVO> exported = new ArrayList<>();
        // exportUsers hands its results to the consumer as collections, and addAll gathers them
        // into one list.
        users.exportUsers(query, exported::addAll);
        assertThat(exported).extracting(UserExportVO::getUsername, UserExportVO::getGender, UserExportVO::getOrgName)
                .containsExactly(tuple("i1" + tag, "男", "组织I" + tag), tuple("i2" + tag, "未知", "组织I" + tag));
    }

    /**
     * Only the username gets tag. The org and role fields are used as given, so callers can pass
     * either a code or a name.
     */
    private UserImportForm row(String username, String gender, String org, String roles) {
        UserImportForm row = new UserImportForm();
        row.setUsername(username + tag);
        row.setGenderLabel(gender);
        row.setOrgCode(org);
        row.setRoleCodes(roles);
        return row;
    }

    @Test
    void picksUsersByKeywordsOrIds() {
        String id = user("p", null);
        UserOptionVO option = new UserOptionVO(id, "p" + tag, "昵称p");
        assertThat(users.getUserOptions(new BaseQuery(), "p" + tag).getRecords()).containsExactly(option);
        // Repeated IDs give a single option.
        assertThat(users.getUserOptions(List.of(id, id))).containsExactly(option);
    }

    @Test
    void servesTheCurrentUser() {
        String id = user("c", org("0", "C"), GUEST_ROLE);
        signIn(auth.getAuthInfoByUserId(id));
        assertThat(users.getCurrentUserInfo()).extracting(CurrentUserVO::getRoles, CurrentUserVO::getRoleNames, CurrentUserVO::getOrgName)
                .containsExactly(Set.of("GUEST"), Set.of("访客"), "组织C" + tag);
        UserProfileForm profile = new UserProfileForm();
        // Only the birthday is set; the profile read afterwards still carries its org and role
        // names.
        profile.setBirthday(LocalDate.of(1990, 1, 2));
        assertThat(users.updateUserProfile(profile)).isTrue();
        assertThat(users.getUserProfile(id)).extracting(UserProfileVO::getBirthday, UserProfileVO::getOrgName, UserProfileVO::getRoleNames)
                .containsExactly(LocalDate.of(1990, 1, 2), "组织C" + tag, "访客");

        PasswordUpdateForm change = new PasswordUpdateForm();
        change.setOldPassword("654321");
        change.setNewPassword("abc12345");
        change.setConfirmPassword("abc12345");
        // A wrong old password is refused with an exact message. The correct one then succeeds,
        // and the stored hash matches the new password.
        assertThatThrownBy(() -> users.changeUserPassword(id, change)).hasMessage("原密码错误");
        change.setOldPassword("123456");
        assertThat(users.changeUserPassword(id, change)).isTrue();
        assertThat(passwords.matches("abc12345", users.getById(id).getPassword())).isTrue();
    }

    @Test
    void bindsPhoneAndMailWithCodes() throws Exception {
        String id = user("s", null, GUEST_ROLE);
        signIn(auth.getAuthInfoByUserId(id));
        PhoneUpdateForm phone = new PhoneUpdateForm();
        phone.setPassword("123456");
        phone.setPhone(phone("136"));
        assertThat(users.sendPhoneCode(phone.getPhone())).isTrue();
        // The code is taken from the captured SMS sent to this phone and sent back together with
        // the current password.
        phone.setCode(code(SMS.messages().stream().filter(m -> m.phone().equals(phone.getPhone()))
                .findFirst().orElseThrow().templateParam()));
        assertThat(users.bindOrChangePhone(phone)).isTrue();

        MailUpdateForm mail = new MailUpdateForm();
        mail.setPassword("123456");
        mail.setMail("s@" + tag + ".local");
        users.sendMailCode(mail.getMail());
        // The mail code is read from the first message received for the tagged domain.
        mail.setCode(code((String) MAIL.getReceivedMessagesForDomain(tag + ".local")[0].getContent()));
        assertThat(users.bindOrChangeMail(mail)).isTrue();
        assertThat(users.getById(id)).extracting(User::getPhone, User::getMail).containsExactly(phone.getPhone(), mail.getMail());

        PasswordVerifyForm verify = new PasswordVerifyForm();
        verify.setPassword("123456");
        assertThat(users.unbindPhone(verify)).isTrue();
        assertThat(users.unbindMail(verify)).isTrue();
        // Unbinding needs only the password and leaves both columns null.
        assertThat(users.getById(id)).extracting(User::getPhone, User::getMail).containsOnlyNulls();
    }

    /**
     * Returns the first run of six digits in text, and (?s) lets this work across line breaks. For
     * example, "code 123456, valid 5 min" gives 123456. If no six digits occur, replaceAll finds
     * no match and the text comes back unchanged.
     */
    private static String code(String text) {
        return text.replaceAll("(?s).*?(\\d{6}).*", "$1");
    }
}
