/*
 * Declares what the auth code needs from an identity store: finding, binding, replacing and
 * removing a user's identity per identity type, loading a SecurityUser by user id or provider
 * account, and recording a login by type.
 */
package com.talvero.common.auth.port;

import com.talvero.common.security.model.SecurityUser;

public interface IdentityPort {

	String getProviderAccountId(String userId, String identityType);

	String findUserId(String identityType, String identifier);

	void bindIdentity(String userId, String identityType, String identifier);

	boolean setIdentity(String userId, String identityType, String identifier);

	boolean removeIdentity(String userId, String identityType);

	SecurityUser getAuthInfoByProviderAccount(String identityType, String providerAccountId);

	SecurityUser getAuthInfoByUserId(String userId);

	String getOrCreatePhoneUser(String identifier);

	void markLogin(String userId, String loginType);
}
