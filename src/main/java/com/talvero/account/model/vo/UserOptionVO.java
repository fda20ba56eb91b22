/*
 * Immutable user choice entry with id, code and name.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "用户选择项")
public record UserOptionVO(String id, String code, String name) {
}
