/*
 * Produces random opaque tokens and their SHA-256 digests, compares strings in constant time and
 * makes numeric codes. All of them share one SecureRandom and one unpadded base64url encoder.
 */
package com.talvero.common.security.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * 安全随机令牌与摘要
 */
public final class SecureTokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The URL-safe alphabet without padding keeps tokens free of '+', '/' and '='. 32 bytes take
     * ceil(256/6) = 43 characters.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private SecureTokenGenerator() {
    }

    /**
     * 32 random bytes as 43 base64url characters.
     */
    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return ENCODER.encodeToString(bytes);
    }

    /**
     * SHA-256 of the token as 43 base64url characters.
     */
    public static String digest(String token) {
        // Every Java platform must provide SHA-256, so the catch is not expected to run.
        try {
            return ENCODER.encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Constant-time comparison.
     */
    public static boolean matches(String stored, String presented) {
        // Null on either side is a mismatch rather than an exception.
        if (stored == null || presented == null) {
            return false;
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), presented.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 6-digit numeric verification code.
     */
    public static String generateCode() {
        // nextInt(1_000_000) gives 0 to 999999, and %06d pads the result, so 42 becomes "000042".
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }
}
