/*
 * Static helpers that turn a name into hyphen- or underscore-separated form and pluralize a
 * hyphenated name with simple English suffix rules.
 */
package com.talvero.codegen.util;

import cn.hutool.core.util.StrUtil;

public final class NamingUtils {

	private NamingUtils() {
	}

	public static String kebab(String value) {
		return StrUtil.toSymbolCase(value, '-');
	}

	public static String upperSnake(String value) {
		return StrUtil.toSymbolCase(value, '_').toUpperCase();
	}

	public static String pluralKebab(String kebab) {
		// For example, "box" becomes "boxes", "city" becomes "cities" and "day" just gets "s".
		if (kebab.matches(".*(s|x|z|ch|sh)$")) {
			return kebab + "es";
		}
		if (kebab.matches(".*[^aeiou]y$")) {
			return kebab.substring(0, kebab.length() - 1) + "ies";
		}
		return kebab + "s";
	}
}
