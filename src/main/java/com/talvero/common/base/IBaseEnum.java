/*
 * Common shape of coded enums: a stored value plus a display label.
 */
package com.talvero.common.base;

public interface IBaseEnum<T> {

    T getValue();

    String getLabel();
}
