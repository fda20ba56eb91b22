// Stand-in for Aliyun OSS, which no served package speaks. It answers only the calls the program makes
// (put, get and delete objects; a bucket's ACL and policy status) and keeps the objects on disk.
package com.talvero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves path-style requests (http://127.0.0.1:PORT/bucket/key, as the SDK sends them to an IP endpoint)
 * on loopback. Every bucket exists; its ACL is private unless {@link #acl} says otherwise, and it has no
 * public policy. Objects are files under {@link #root()}/bucket/key.
 */
public final class AliyunOssStub {

    private final Map<String, String> acls = new ConcurrentHashMap<>();
    private final Path root;
    private final HttpServer server;

    public AliyunOssStub() throws IOException {
        root = Files.createTempDirectory("oss-stub");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint for storage.aliyun.endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Path root() {
        return root;
    }

    /** Sets a bucket's canned ACL, e.g. "public-read" or "private". */
    public void acl(String bucket, String acl) {
        acls.put(bucket, acl);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Path file = root.resolve(bucket).resolve(key).normalize();
        String method = exchange.getRequestMethod();
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        // Any bucket name is treated as existing here, while real OSS answers NoSuchBucket for a
        // bucket never created.
        if (bucket.isEmpty() || !file.startsWith(root.resolve(bucket))) {
            error(exchange, 400, "InvalidArgument", "Bad bucket or key.");
        } else if (key.isEmpty() && query.startsWith("acl")) {
            xml(exchange, 200, "<AccessControlPolicy><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner>"
                    + "<AccessControlList><Grant>" + acls.getOrDefault(bucket, "private")
                    + "</Grant></AccessControlList></AccessControlPolicy>");
        } else if (key.isEmpty() && query.startsWith("policyStatus")) {
            // IsPublic is always false here; OSS derives it from the bucket's actual policy.
            xml(exchange, 200, "<PolicyStatus><IsPublic>false</IsPublic></PolicyStatus>");
        } else if (key.isEmpty()) {
            error(exchange, 501, "NotImplemented", "Only object calls, acl and policyStatus are served.");
        } else if (method.equals("PUT")) {
            Files.createDirectories(file.getParent());
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // This ETag is random, not the content MD5 that OSS returns for a simple upload, so it
            // never matches the size-based ETag a later GET returns.
            exchange.getResponseHeaders().add("ETag", "\"" + UUID.randomUUID().toString().replace("-", "") + "\"");
            send(exchange, 200, new byte[0]);
        } else if (method.equals("DELETE")) {
            Files.deleteIfExists(file);
            send(exchange, 204, null);
        } else if (!Files.isRegularFile(file)) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            // Always octet-stream here, whereas OSS returns the Content-Type stored with the
            // object.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("ETag", "\"" + Files.size(file) + "\"");
            send(exchange, 200, method.equals("HEAD") ? null : Files.readAllBytes(file));
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message>"
                + "<RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static void xml(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
