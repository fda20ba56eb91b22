/*
 * Port that resolves the permission strings granted to a set of role codes.
 */
package com.talvero.common.security.port;

import java.util.Set;

public interface PermissionPort {

    Set<String> getRolePerms(Set<String> roleCodes);
}
