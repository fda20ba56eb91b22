package com.talvero.frame;

import com.talvero.IntegrationTest;
import com.talvero.common.security.model.SecurityUserDetails;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** Job tests that act as a signed-in user; the seeded admin unless a test signs in as another. */
public abstract class SignedInTest extends IntegrationTest {

    protected static final String ADMIN = "206ff0ab-b1fc-4a1f-900e-758f74064183";

    protected static void signIn(String userId, String... roles) {
        SecurityUserDetails user = new SecurityUserDetails();
        user.setUserId(userId);
        user.setUsername(userId);
        user.setEnabled(true);
        user.setRoles(Set.of(roles));
        user.setDataScopes(List.of());
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }
}
