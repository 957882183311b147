/*
 * Stand-in for the SDK's server, on 127.0.0.1 with a free port: the plugin version check, the
 * exception-log report and the plugin download. Point PluginLoader.API_BASE_URL at baseUrl().
 */
package com.torvenix.stub;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginServer implements AutoCloseable {
    private final HttpServer server;
    private final byte[] archive;
    private final int archiveVersionCode;
    private final String updateContent;
    private final int updateType;
    private final String versionName;
    /** The md5 the version check announces; the archive's own unless changed. */
    public volatile String md5;
    /** How long the download waits before it answers. */
    public volatile long downloadDelayMillis;
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public volatile int downloadsServed;

    /** A server with no update to offer. */
    public PluginServer() throws IOException {
        this(null, null, null, 0, null);
    }

    /** A server that offers the plugin archive at archivePath to older plugins. */
    public PluginServer(Context context, String archivePath, String updateContent, int updateType, String versionName)
            throws IOException {
        this.archive = archivePath == null ? null : Files.readAllBytes(new File(archivePath).toPath());
        this.archiveVersionCode = archivePath == null ? 0
                : context.getPackageManager().getPackageArchiveInfo(archivePath, 0).versionCode;
        this.md5 = archive == null ? null : md5Hex(archive);
        this.updateContent = updateContent;
        this.updateType = updateType;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/overseas/v1/version/tool/check-for-updates", this::checkForUpdates);
        server.createContext("/api/overseas/v1/exception-log/report", this::report);
        server.createContext("/download/plugin.apk", this::download);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void checkForUpdates(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int asked = Integer.parseInt(query.getOrDefault("packageVersionCode", "0"));
        try {
            JSONObject answer = new JSONObject();
            if (archive != null && archiveVersionCode > asked) {
                JSONObject content = new JSONObject()
                        .put("packageUrl", baseUrl() + "download/plugin.apk")
                        .put("mD5", md5)
                        .put("packageSize", archive.length)
                        .put("updateContent", updateContent)
                        .put("updateType", updateType)
                        .put("packageVersionName", versionName);
                answer.put("status", 1).put("content", content);
            } else {
                answer.put("status", 0).put("msg", "no update");
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        reports.add(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        send(exchange, 200, "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(downloadDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (archive == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, archive);
            downloadsServed++;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
