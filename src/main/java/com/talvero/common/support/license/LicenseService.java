/*
 * Validates an activation code once, in the constructor, and throws IllegalStateException if it
 * fails, which stops the bean from being created. Along the way it logs a request code built from
 * the configured app name and a machine identifier. The machine identifier comes from the
 * configured file, else from the Linux machine-id files, else from the Windows registry
 * MachineGuid. The constructor stores the decoded info, the clock, the app name and the machine
 * id. getRequestCode reuses the stored machine id, and isValid rechecks the stored info against
 * the clock on each call.
 */
package com.talvero.common.support.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 启动时执行授权校验，并写入请求码与激活码日志。
 */
@Service
@Slf4j
public class LicenseService {

    private final LicenseCode.Info info;
    private final Clock clock;
    private final String appName;
    /**
     * Null when the machine identifier could not be read; validation then receives null, and
     * getRequestCode throws.
     */
    private final String machineId;

    /**
     * 应用授权服务。
     *
     * @param properties 授权配置
     */
    @Autowired
    public LicenseService(LicenseProperties properties) {
        this(properties, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed Clock can be supplied; the public constructor passes the UTC
     * system clock.
     */
    LicenseService(LicenseProperties properties, Clock clock) {
        this.clock = clock;
        this.appName = properties.getAppName();
        var now = clock.instant();
        var code = properties.getActivationCode().trim();
        String machine = null;
        // A failure to read the machine id is only logged here, so startup goes on and validation
        // decides whether a null machine id is acceptable.
        try {
            machine = LicenseCode.machineId(readMachineId(properties.getMachineIdFile()));
            log.info("RequestCode: {}", LicenseCode.request(appName, machine, now));
        } catch (Exception exception) {
            log.info("RequestCode: unavailable ({})", exception.getMessage());
        }
        this.machineId = machine;
        log.info("ActivationCode: {}", code);
        try {
            // A blank code is thrown inside the try so it gets the same wrapped startup error as
            // decode or validation failures.
            if (code.isBlank()) {
                throw new IllegalArgumentException("未配置授权码");
            }
            info = LicenseCode.read(code);
            LicenseCode.validate(info, appName, machine, now);
        } catch (Exception exception) {
            throw new IllegalStateException("FASS 启动授权校验失败，请检查 license.app-name、"
                    + "license.activation-code、系统时间和本机标识：" + exception.getMessage(), exception);
        }
        // Warns only. For example, with expiry 7 days from now, 7 < 10 and the warning logs. A
        // null expiry is skipped, and isValid also treats it as never expiring.
        if (info.expiresAt() != null
                && info.expiresAt().isBefore(now.plus(10, ChronoUnit.DAYS))) {
            log.warn("授权码将在不足 10 天内到期，请及时更新；到期时间：{}", info.expiresAt());
        }
    }

    /** 生成锁定当前服务器和配置应用名的请求码。 */
    public String getRequestCode() {
        if (machineId == null) {
            throw new RequestCodeUnavailableException();
        }
        // Uses the current clock instant, not the startup instant used for the logged code.
        return LicenseCode.request(appName, machineId, clock.instant());
    }

    /** 授权启动正常，但当前无法生成请求码。 */
    public static final class RequestCodeUnavailableException extends IllegalStateException {
        public RequestCodeUnavailableException() {
            super("本机请求码暂不可用，请配置可读取的 license.machine-id-file 或检查操作系统机器标识后重启");
        }
    }

    /** 判断授权在当前时间是否仍处于有效期内。 */
    public boolean isValid() {
        var now = clock.instant();
        // Accepts issuedAt up to 300 seconds ahead of the local clock: issuedAt = now + 200 s
        // passes, now + 400 s fails. Expiry is exclusive, so at exactly expiresAt the result is
        // false.
        return !info.issuedAt().isAfter(now.plusSeconds(300))
                && (info.expiresAt() == null || now.isBefore(info.expiresAt()));
    }

    private static String readMachineId(String configured) throws Exception {
        // A non-blank configured path always wins; its read errors propagate with no fallback to
        // the OS sources.
        if (!configured.isBlank()) {
            return readMachineFile(Path.of(configured));
        }
        // Any os.name not starting with Windows tries the two files in order and uses the first
        // that is a regular file.
        if (!System.getProperty("os.name").startsWith("Windows")) {
            for (String file : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                if (Files.isRegularFile(Path.of(file))) {
                    return readMachineFile(Path.of(file));
                }
            }
            throw new IOException("缺少稳定的 machine-id 文件");
        }
        var process = new ProcessBuilder(
                "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                "/v", "MachineGuid", "/reg:64"
        ).redirectErrorStream(true).start();
        try {
            // On a timeout the short-circuit skips exitValue, which would throw on a running
            // process, and the finally block destroys the process.
            if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("MachineGuid 读取失败");
            }
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Takes the first non-whitespace token after the MachineGuid REG_SZ marker in reg's
            // text output.
            var matcher = Pattern.compile("MachineGuid\\s+REG_SZ\\s+(\\S+)").matcher(output);
            if (!matcher.find()) {
                throw new IOException("MachineGuid 不存在");
            }
            return matcher.group(1);
        } finally {
            process.destroy();
        }
    }

    private static String readMachineFile(Path path) throws IOException {
        // Rejects files over 4096 bytes before reading; content that is only whitespace counts as
        // empty after trim.
        if (Files.size(path) > 4096) {
            throw new IOException("machine-id 文件过大");
        }
        var value = Files.readString(path).trim();
        if (value.isEmpty()) {
            throw new IOException("machine-id 为空");
        }
        return value;
    }
}
