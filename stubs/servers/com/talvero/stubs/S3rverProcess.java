// Starts s3rver, a served S3 server from npm (stubs/s3, installed with npm ci), for the tests on loopback.
// It is the real package, not a replacement; this class only runs it with node and stops it.
package com.talvero.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs s3rver on a free loopback port with a temporary data directory. The named buckets exist from the
 * start; s3rver checks signatures against the access key and secret S3RVER.
 */
public final class S3rverProcess {

    public static final String KEY = "S3RVER";
    private static final Pattern LISTENING = Pattern.compile("listening on [0-9.]+:(\\d+)");
    private final Process process;
    private final int port;

    public S3rverProcess(String... buckets) throws IOException, InterruptedException {
        Path script = Path.of("stubs/s3/node_modules/s3rver/bin/s3rver.js");
        if (!Files.isRegularFile(script)) {
            throw new IllegalStateException("s3rver is not installed: run npm ci --prefix stubs/s3");
        }
        Path directory = Files.createTempDirectory("s3rver");
        Path output = directory.resolveSibling(directory.getFileName() + ".log");
        List<String> command = new ArrayList<>(List.of("node", script.toString(), "-d", directory.toString(),
                "-a", "127.0.0.1", "-p", "0", "--silent"));
        for (String bucket : buckets) {
            command.addAll(List.of("--configure-bucket", bucket));
        }
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            Matcher listening = LISTENING.matcher(Files.readString(output));
            if (listening.find()) {
                port = Integer.parseInt(listening.group(1));
                return;
            }
            if (!process.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        process.destroy();
        throw new IllegalStateException("s3rver did not start: " + Files.readString(output));
    }

    /** The endpoint for storage.s3.endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        process.destroy();
    }
}
