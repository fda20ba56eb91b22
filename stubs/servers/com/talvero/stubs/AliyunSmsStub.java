// Stand-in for the Aliyun SMS service (dysmsapi, SendSms of 2017-05-25), which cannot be reached here.
// It sends nothing: it keeps each message for the tests and appends it to a file a person can read.
package com.talvero.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the SDK's RPC call (plain HTTP, parameters in the query and the form body) on loopback as the
 * service does, with Code "OK". The domain to configure is {@link #domain()}.
 */
public final class AliyunSmsStub {

    /** One message as sent: TemplateParam is the JSON text the caller gave. */
    public record Message(String phone, String signName, String templateCode, String templateParam) {}

    private final ObjectMapper json = new ObjectMapper();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Path log = Path.of(System.getProperty("java.io.tmpdir"), "talvero-sms-stub.log");
    private final HttpServer server;

    public AliyunSmsStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port for sms.aliyun.domain. */
    public String domain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The messages received so far, oldest first. */
    public List<Message> messages() {
        return List.copyOf(messages);
    }

    /** The file every message is appended to. */
    public Path log() {
        return log;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No signature or AccessKeyId is checked, while the real service rejects a request whose
     * signature does not match.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String requestId = UUID.randomUUID().toString().toUpperCase();
        Map<String, String> reply;
        if ("SendSms".equals(params.get("Action"))) {
            // Missing or invalid phone, sign name and template values are stored as given, even
            // null, and still answered OK, whereas the real SendSms rejects them with an error
            // code.
            Message message = new Message(params.get("PhoneNumbers"), params.get("SignName"),
                    params.get("TemplateCode"), params.get("TemplateParam"));
            messages.add(message);
            Files.writeString(log, json.writeValueAsString(message) + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply = Map.of("Code", "OK", "Message", "OK", "BizId", Long.toString(System.nanoTime()),
                    "RequestId", requestId);
        } else {
            reply = Map.of("Code", "InvalidAction.NotFound", "Message", "Specified api is not found",
                    "RequestId", requestId);
        }
        byte[] body = json.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(reply.get("Code").equals("OK") ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
