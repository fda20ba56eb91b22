/*
 * Lists a notice's publication states; each value is the string stored for the notice, and each
 * label is its Chinese display text.
 */
package com.talvero.frame.enums;

import com.talvero.common.base.IBaseEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Schema(enumAsRef = true)
@AllArgsConstructor
@Getter
public enum NoticePublishStatusEnum implements IBaseEnum<String> {

	/**
	 * An unpublished notice is stored as "Created".
	 */
	UNPUBLISHED("Created", "未发布"),

	PUBLISHED("Published", "已发布"),

	REVOKED("Revoked", "已撤回");

	private final String value;

	private final String label;

}
