/*
 * Marks a method or class for data-scope filtering. The alias and column attributes name the
 * organization and creator columns, which default to org_id and create_by with no table alias.
 */
package com.talvero.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据权限过滤
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface DataPermission {

    String orgAlias() default "";

    String orgIdColumnName() default "org_id";

    String userAlias() default "";

    String userIdColumnName() default "create_by";

    boolean userOrg() default false;
}
