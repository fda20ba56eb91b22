/*
 * Gives job tests the seeded admin's user id to pass to loginAs.
 */
package com.talvero.frame;

import com.talvero.IntegrationTest;

/** Job tests that act as a signed-in user; the seeded admin unless a test signs in as another. */
public abstract class SignedInTest extends IntegrationTest {

    protected static final String ADMIN = "206ff0ab-b1fc-4a1f-900e-758f74064183";

}
