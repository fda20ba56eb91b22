/*
 * Checks permission resolution and the Redis sliding-window limiter in the running context. A role
 * created here is granted one seeded permission, and users logged in as ROOT, as that role and as
 * GUEST are then asked about permissions through AccessService. loginAs switches the current user
 * between steps, so the order of the logins decides which role each hasPerm call sees.
 */
package com.talvero.common.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.talvero.IntegrationTest;
import com.talvero.account.mapper.RoleMapper;
import com.talvero.account.mapper.RolePermissionMapper;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.RolePermission;
import com.talvero.common.ratelimit.RedisSlidingWindowRateLimiter;
import com.talvero.common.security.service.AccessService;
import com.talvero.common.security.util.SecurityUtils;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J5 permissions of the current user and J6 the rate limiter. */
class AccessTest extends IntegrationTest {

    @Autowired
    AccessService access;

    @Autowired
    RoleMapper roles;

    @Autowired
    RolePermissionMapper rolePermissions;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    RedisSlidingWindowRateLimiter limiter;



    @Test
    void rootHoldsEveryPermissionOthersThoseOfTheirRoles() {
        Role role = new Role();
        // A random suffix keeps the code unique across runs, since the inserted role is never
        // removed here.
        role.setCode("FILE_READER_" + UUID.randomUUID().toString().substring(0, 8));
        role.setName(role.getCode());
        role.setDataScope(4);
        roles.insert(role);
        // Finds the seeded permission by its perm string; queryForObject throws if that seed row
        // is missing.
        String permissionId = jdbc.queryForObject("SELECT id FROM account_permission WHERE perm = 'frame:file:read'", String.class);
        // role.getId() is read after insert, which fills it in.
        rolePermissions.insert(new RolePermission(role.getId(), permissionId));

        loginAs("root-user", "ROOT");
        assertThat(SecurityUtils.isRoot()).isTrue();
        // ROOT is granted even a permission string that exists nowhere.
        assertThat(access.hasPerm("anything:at:all")).isTrue();

        loginAs("reader", role.getCode());
        assertThat(access.hasPerm("frame:file:read")).isTrue();
        // The role holds only the read permission, so delete on the same resource is refused.
        assertThat(access.hasPerm("frame:file:delete")).isFalse();

        loginAs("guest", "GUEST");
        assertThat(access.hasPerm("frame:file:read")).isFalse();
    }

    @Test
    void rateLimiterLetsTheAllowedNumberThroughAndCountsTheRest() {
        // A random key starts with an empty window.
        String key = "test:rate:" + UUID.randomUUID();
        // With a limit of 2 in a 60-second window the counts run 1, 2, 3 and then 3 again, so
        // calls beyond the limit stop raising the returned count.
        assertThat(List.of(limiter.count(key, 60_000, 2), limiter.count(key, 60_000, 2),
                limiter.count(key, 60_000, 2), limiter.count(key, 60_000, 2))).containsExactly(1L, 2L, 3L, 3L);
    }
}
