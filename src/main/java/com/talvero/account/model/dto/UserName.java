/*
 * Record pairing a user id with a kind and a name, returned by UserMapper.listNames.
 */
package com.talvero.account.model.dto;

public record UserName(
        String userId,
        String kind,
        String name
) {
}
