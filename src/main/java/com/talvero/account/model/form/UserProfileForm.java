/*
 * Holds the profile fields a user edits in the personal center, each checked by Bean Validation
 * when the form is validated. Lombok generates the accessors, except that the birthday setter is
 * written by hand so it can record that birthday was set.
 */
package com.talvero.account.model.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.PastOrPresent;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import lombok.Data;

/**
 * @description 个人中心用户信息
 */
@Data
@Schema(description = "个人中心用户信息")
public class UserProfileForm {

    /**
     * The pattern needs at least one non-whitespace character. The s flag lets the dot match
     * across line breaks, and U makes \S treat Unicode spaces as whitespace, so a nickname made
     * only of such spaces fails. A null nickname passes both constraints.
     */
    @Schema(description = "用户昵称")
    @Pattern(regexp = "(?Us).*\\S.*", message = "用户昵称不能为空")
    @Size(max = 50, message = "用户昵称长度不能超过 50 个字符")
    private String nick;

    @Size(max = 100, message = "姓名长度不能超过 100 个字符")
    private String name;

    /**
     * A null birthday passes; only a date after today is rejected.
     */
    @PastOrPresent(message = "出生日期不得晚于今天")
    private LocalDate birthday;

    // Set whenever setBirthday is called, so an explicit null can be told apart from an absent value
    @JsonIgnore
    private boolean birthdaySpecified;

    @Schema(description = "头像URL")
    @Size(max = 255, message = "头像地址长度不能超过 255 个字符")
    private String avatar;

    /**
     * Must match one of the three words exactly, including case; null is allowed.
     */
    @Schema(description = "性别")
    @Pattern(regexp = "Unknown|Male|Female", message = "性别取值不正确")
    private String gender;

    /**
     * Overrides the Lombok setter so that every call, even with null, sets the flag.
     */
    public void setBirthday(LocalDate birthday) {
        this.birthday = birthday;
        this.birthdaySpecified = true;
    }
}
