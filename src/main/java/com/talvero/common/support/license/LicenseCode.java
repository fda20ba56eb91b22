/*
 * Builds and checks offline license codes. machineId hashes a host identifier, and request packs
 * the app name, a time and the machine ID into an "FR1" code. read decodes an "FL1" code, parses
 * its fields and checks an ECDSA P-256 signature before returning Info; validate then compares
 * that Info with the running product, machine and clock. Binary fields are little-endian, and
 * codes are written in a 32-symbol alphabet with five bits per character.
 */
package com.talvero.common.support.license;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

public final class LicenseCode {

    /**
     * A character's index is its 5-bit value; I, L, O and U are absent, and token uppercases input
     * before lookup.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /**
     * Hex of the 8-byte key id that unbundled codes and issuer bundles must carry.
     */
    private static final String KEY_ID = "e3783bdbbbe25cf3";
    /**
     * Base64url without padding; verify requires it to decode to 65 bytes starting with 0x04,
     * followed by X and Y.
     */
    private static final String PUBLIC_KEY = "BOBOtVbEzI_LEhcjTQMipxZf0jdxry9J6jZHLEARyrAh6AlVv_SCEQtNPHhLVnpVk1N58EVemsgtLIYUzem8Ow4";
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Decoded timestamps must fall within these bounds, i.e. four-digit years.
     */
    private static final Instant MIN_DATE = Instant.parse("0001-01-01T00:00:00Z");
    private static final Instant MAX_DATE = Instant.parse("9999-12-31T23:59:59Z");

    private LicenseCode() {
    }

    /**
     * expiresAt is null for Admin licenses, and machineId is null for every type except Standard.
     */
    public record Info(String appName, String type, String licenseId,
                       Instant issuedAt, Instant expiresAt, String machineId) {
    }

    /**
     * Input is trimmed and lowercased before hashing, so " ABC " and "abc" give the same
     * 64-character lowercase hex id.
     */
    public static String machineId(String source) {
        byte[] seed = ("FASS-License-v1|" + source.trim().toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8);
        return HEX.formatHex(hash(seed));
    }

    /**
     * Layout: a length byte, the uppercased app name, 8-byte epoch seconds and the 32 bytes of the
     * hex machineId. For app "fass" that is 45 bytes, i.e. 72 characters after "FR1".
     */
    public static String request(String appName, String machineId, Instant issuedAt) {
        byte[] app = appName(appName).getBytes(StandardCharsets.US_ASCII);
        var buffer = ByteBuffer.allocate(1 + app.length + 8 + 32).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) app.length).put(app).putLong(issuedAt.getEpochSecond())
                .put(HEX.parseHex(machineId));
        return "FR1" + encode(buffer.array());
    }

    /**
     * Layout: a flags byte (low 7 bits type, high bit bundle), an 8-byte key id, the
     * length-prefixed app name, a 16-byte license id, the issue time, an expiry unless Admin, a
     * machine id only for Standard, an optional bundle, then a 64-byte signature. Every failure,
     * even an unexpected runtime error, surfaces as the same invalid() exception.
     */
    public static Info read(String code) {
        try {
            byte[] payload = token(code, "FL1");
            var buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            int rawFlags = Byte.toUnsignedInt(buffer.get());
            String type = switch (rawFlags & 0x7F) {
                case 1 -> "Standard";
                case 2 -> "Advanced";
                case 3 -> "Admin";
                default -> throw invalid();
            };
            String keyId = HEX.formatHex(bytes(buffer, 8));
            int appLength = Byte.toUnsignedInt(buffer.get());
            if (appLength < 1 || appLength > 64) {
                throw invalid();
            }
            String appName = new String(bytes(buffer, appLength), StandardCharsets.US_ASCII);
            // The stored name must already be in canonical uppercase form, so lowercase or padded
            // names fail.
            if (!appName.equals(appName(appName))) {
                throw invalid();
            }
            String licenseId = HEX.formatHex(bytes(buffer, 16));
            Instant issuedAt = date(buffer);
            Instant expiresAt = type.equals("Admin") ? null : date(buffer);
            String boundMachineId = type.equals("Standard") ? HEX.formatHex(bytes(buffer, 32)) : null;
            String licensePublicKey = PUBLIC_KEY;
            // A bundle is an 8-byte key id, a 65-byte product key and a 64-byte signature (137
            // bytes), optionally with an 8-byte issuer date at offset 73 (145). The built-in key
            // signs the bundle under prefix FI1, and the product key then signs the license, whose
            // key id must equal the first 8 bytes of the product key's SHA-256. Bundled licenses
            // must be Standard and expire within ten years of issue; capping the issue year at
            // 9989 keeps that ten-year addition within MAX_DATE.
            if ((rawFlags & 0x80) != 0) {
                // The bundle is whatever lies between the parsed fields and the final 64-byte
                // signature.
                byte[] bundle = bytes(buffer, payload.length - 64 - buffer.position());
                if (bundle.length != 137 && bundle.length != 145) {
                    throw invalid();
                }
                if (!HEX.formatHex(bundle, 0, 8).equals(KEY_ID)) {
                    throw invalid();
                }
                verify("FI1", bundle, PUBLIC_KEY);
                byte[] productKey = Arrays.copyOfRange(bundle, 8, 73);
                licensePublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(productKey);
                if (licensePublicKey.equals(PUBLIC_KEY) || !keyId.equals(HEX.formatHex(hash(productKey), 0, 8))) {
                    throw invalid();
                }
                if (!type.equals("Standard") || issuedAt.atOffset(ZoneOffset.UTC).getYear() > 9989
                        || expiresAt.isAfter(issuedAt.atOffset(ZoneOffset.UTC).plusYears(10).toInstant())) {
                    throw invalid();
                }
                if (bundle.length == 145) {
                    Instant issuerDate = date(ByteBuffer.wrap(bundle, 73, 8).order(ByteOrder.LITTLE_ENDIAN));
                    // The license must be issued strictly before the issuer date.
                    if (!issuedAt.isBefore(issuerDate)) {
                        throw invalid();
                    }
                }
            } else if (!keyId.equals(KEY_ID)) {
                throw invalid();
            }
            // Unbundled codes may not carry extra bytes before the signature, and any expiry must
            // come strictly after the issue time.
            if (buffer.position() != payload.length - 64
                    || (expiresAt != null && !expiresAt.isAfter(issuedAt))) {
                throw invalid();
            }
            // Checked last, against either the built-in key or the bundled product key.
            verify("FL1", payload, licensePublicKey);
            return new Info(appName, type, licenseId, issuedAt, expiresAt, boundMachineId);
        } catch (Exception exception) {
            throw invalid();
        }
    }

    /**
     * Allows 300 seconds of clock skew on the issue time; expiry is exclusive, so now equal to
     * expiresAt fails. The machine id is compared exactly, so callers must pass the hex form that
     * machineId returns.
     */
    public static void validate(Info info, String appName, String machineId, Instant now) {
        if (!info.appName().equals(appName(appName))) {
            throw new IllegalArgumentException("授权码与当前产品不匹配");
        }
        if (info.issuedAt().isAfter(now.plusSeconds(300))) {
            throw new IllegalArgumentException("授权签发时间晚于当前时间");
        }
        if (info.expiresAt() != null && !now.isBefore(info.expiresAt())) {
            throw new IllegalArgumentException("授权已到期");
        }
        if (info.type().equals("Standard") && !info.machineId().equals(machineId)) {
            throw new IllegalArgumentException("授权码与当前服务器不匹配");
        }
    }

    private static String appName(String appName) {
        String value = appName.trim();
        if (!value.matches("[A-Za-z0-9._-]{1,64}")) {
            throw invalid();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    private static Instant date(ByteBuffer buffer) {
        Instant value = Instant.ofEpochSecond(buffer.getLong());
        if (value.isBefore(MIN_DATE) || value.isAfter(MAX_DATE)) {
            throw invalid();
        }
        return value;
    }

    /**
     * Negative or oversized lengths become invalid() rather than a buffer exception.
     */
    private static byte[] bytes(ByteBuffer buffer, int length) {
        if (length < 0 || length > buffer.remaining()) {
            throw invalid();
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }

    private static byte[] hash(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The final 64 bytes are a raw r||s signature over the ASCII prefix plus every byte before
     * them, so a code signed under one prefix fails under another.
     */
    private static void verify(String prefix, byte[] payload, String encodedPublicKey) throws Exception {
        byte[] rawPublicKey = Base64.getUrlDecoder().decode(encodedPublicKey);
        if (payload.length < 64 || rawPublicKey.length != 65 || rawPublicKey[0] != 4) {
            throw invalid();
        }
        var parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        var point = new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(rawPublicKey, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(rawPublicKey, 33, 65)));
        var spec = new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class));
        var key = KeyFactory.getInstance("EC").generatePublic(spec);
        var verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(prefix.getBytes(StandardCharsets.US_ASCII));
        verifier.update(payload, 0, payload.length - 64);
        if (!verifier.verify(payload, payload.length - 64, 64)) {
            throw invalid();
        }
    }

    static byte[] token(String code, String prefix) {
        // Codes are capped at 559 characters and the prefix is matched case-insensitively. The
        // output holds floor(n*5/8) bytes: 72 characters give 45 bytes, and 2 characters give 1
        // byte with 2 leftover bits. Those leftover bits must be fewer than five and all zero, so
        // each byte string has exactly one accepted spelling.
        if (code == null || code.length() > 559 || !code.regionMatches(true, 0, prefix, 0, 3)) {
            throw invalid();
        }
        String body = code.substring(3);
        if (body.isEmpty()) {
            throw invalid();
        }
        byte[] result = new byte[body.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int offset = 0;
        var input = body;
        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            if (character >= 'a' && character <= 'z') {
                character -= 'a' - 'A';
            }
            int value = ALPHABET.indexOf(character);
            if (value < 0) {
                throw invalid();
            }
            buffer = buffer << 5 | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                result[offset++] = (byte) (buffer >> bits);
            }
            buffer &= (1 << bits) - 1;
        }
        if (bits >= 5 || buffer != 0) {
            throw invalid();
        }
        return result;
    }

    static String encode(byte[] bytes) {
        // The capacity is ceil(n*8/5), e.g. 45 bytes give 72 characters.
        var result = new StringBuilder((bytes.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte value : bytes) {
            buffer = buffer << 8 | Byte.toUnsignedInt(value);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                result.append(ALPHABET.charAt(buffer >> bits & 31));
            }
            buffer &= (1 << bits) - 1;
        }
        if (bits > 0) {
            // Pads the last partial group with zero bits: one byte leaves 3 bits, which are
            // shifted left by 2 into a second character.
            result.append(ALPHABET.charAt(buffer << (5 - bits)));
        }
        return result.toString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("授权格式无效或数字签名不匹配");
    }

}
