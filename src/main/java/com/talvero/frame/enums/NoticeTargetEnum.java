/*
 * Tells whether a notice goes to everyone or to a chosen set of users, giving a stored value and
 * label per constant.
 */
package com.talvero.frame.enums;

import com.talvero.common.base.IBaseEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Schema(enumAsRef = true)
@AllArgsConstructor
@Getter
public enum NoticeTargetEnum implements IBaseEnum<String> {

	ALL("All", "全体"),

	/**
	 * Stored as "Range", not "Specified".
	 */
	SPECIFIED("Range", "指定");

	private final String value;

	private final String label;

}
