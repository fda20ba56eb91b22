/*
 * Lists raw constraint clauses for an entity's table, kept at runtime so they can be read from the
 * class.
 */
package com.talvero.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表约束，每项形如 CONSTRAINT `name` ...
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableConstraints {

    String[] value();
}
