/*
 * Runs GET, form POST and download requests on a shared pool of daemon threads named bm-http.
 * Every result reaches the listener through a Handler on the main looper, never on the worker
 * thread. Each call opens a connection with fixed timeouts; answer then reads the whole body as
 * UTF-8 text, or download streams it to a file. A non-2xx status reaches onFailure with that
 * status and message, and an IOException reaches it with -1.
 */
package hw.jokebm;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run on a background thread; every answer is posted to the main looper.
 */
public class HttpClient {
    /**
     * A cached pool adds a thread for each concurrent request and reuses idle ones; daemon threads
     * do not keep the JVM alive once other work ends.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "bm-http");
        thread.setDaemon(true);
        return thread;
    });

    /** A GET with the params in the query. */
    public static void get(String url, Map<String, String> params, NetCallbacks.ResponseListener listener) {
        EXECUTOR.execute(() -> {
            try {
                // The '?' is appended even when params is empty. params must not be null, because
                // encode iterates it.
                answer(open(url + "?" + encode(params)), listener);
            } catch (IOException e) {
                onMain(() -> listener.onFailure(-1, e.toString()));
            }
        });
    }

    /** A POST with the params form-encoded. */
    public static void post(String url, Map<String, String> params, NetCallbacks.ResponseListener listener) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = open(url);
                connection.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream. The body is written and closed
                // before answer asks for the status.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encode(params).getBytes(StandardCharsets.UTF_8));
                }
                answer(connection, listener);
            } catch (IOException e) {
                onMain(() -> listener.onFailure(-1, e.toString()));
            }
        });
    }

    /** Saves the body of a GET to the listener's folder and file name. */
    public static void download(String url, NetCallbacks.FileDownloadListener listener) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = open(url);
                int code = connection.getResponseCode();
                // Integer division groups statuses by hundreds: 204 gives 2 and passes, while 304
                // gives 3 and fails.
                if (code / 100 != 2) {
                    String message = connection.getResponseMessage();
                    onMain(() -> listener.onFailure(code, message));
                    return;
                }
                File file = new File(listener.dir, listener.fileName);
                // The return value of mkdirs is ignored; a folder that cannot be made shows up as
                // an IOException when the file is opened.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                onMain(() -> listener.onSuccess(file));
            } catch (IOException e) {
                onMain(() -> listener.onFailure(-1, e.toString()));
            }
        });
    }

    private static void onMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * The body is buffered whole before decoding, so a multi-byte character split across two reads
     * still decodes correctly.
     */
    private static void answer(HttpURLConnection connection, NetCallbacks.ResponseListener listener) throws IOException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            String message = connection.getResponseMessage();
            onMain(() -> listener.onFailure(code, message));
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body);
        }
        String text = body.toString("UTF-8");
        onMain(() -> listener.onSuccess(text));
    }

    /**
     * Null values become empty, e.g. a="x y" and b=null give a=x+y&b=, in the map's iteration
     * order.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
