/*
 * Validates an upload request while the record is built, rejecting bad names, sizes, content types
 * and extensions with BusinessException. It then generates or checks the object key, so every
 * instance holds a key of eight digits, a slash, 32 lowercase hex characters and an optional
 * lowercase extension.
 */
package com.talvero.common.support.file.model;

import com.talvero.common.exception.BusinessException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.springframework.core.io.InputStreamSource;
import org.springframework.util.StringUtils;

/**
 * 类型化上传请求，校验发生在构造时。
 *
 * <p>key 为已校验对象键 {@code yyyyMMdd/uuid32[.ext]}，未传入时按当前日期与随机 UUID 生成。
 */
public record FileUpload(
        String name,
        long size,
        String contentType,
        InputStreamSource content,
        boolean publicRead,
        String key
) {
    /**
     * Preconditions: name is 1 to 255 characters with no NUL, slash, backslash, CR or LF; size is
     * not negative; content is not null; contentType may be null but is at most 128 characters.
     */
    public FileUpload(String name, long size, String contentType, InputStreamSource content, boolean publicRead, String key) {
        if (name == null || name.isBlank() || name.length() > 255
                || name.indexOf('\0') >= 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\r') >= 0 || name.indexOf('\n') >= 0
                || size < 0 || content == null || contentType != null && contentType.length() > 128) {
            throw new BusinessException("文件名称、大小或类型无效");
        }
        String suffix = StringUtils.getFilenameExtension(name);
        // The extension is the text after the last dot; "report.PDF" gives "PDF", which passes,
        // while "a.tar-gz" fails because of the hyphen.
        if (suffix != null && !suffix.matches("[A-Za-z0-9]{1,16}")) {
            throw new BusinessException("文件扩展名不合法");
        }
        // For "Report.PDF" the generated key is today's date as eight digits, a slash, a dashless
        // random UUID and ".pdf"; the suffix is lowercased so it fits the pattern below.
        if (key == null) {
            key = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "/"
                    + UUID.randomUUID().toString().replace("-", "")
                    + (suffix == null ? "" : "." + suffix.toLowerCase(Locale.ROOT));
        }
        // Also applied to keys passed in by callers, so an uppercase or hyphenated UUID key is
        // rejected.
        if (!key.matches("[0-9]{8}/[a-f0-9]{32}(?:\\.[a-z0-9]{1,16})?")) {
            throw new BusinessException("文件对象键无效");
        }
        this.name = name;
        this.size = size;
        this.contentType = contentType;
        this.content = content;
        this.publicRead = publicRead;
        this.key = key;
    }
}
