/*
 * Base of the SDK's server calls. A subclass names its path, adds its fields in putFields and
 * reads a success answer in parseData. send builds the body on the caller's thread, runs the POST
 * on a shared pool of daemon threads and delivers the outcome on the main thread. The outcome
 * lives in the request itself: errorCode and errorMessage are written on a worker and read on the
 * main thread, hence volatile, and subclasses keep parsed data in their own fields. The type
 * parameter is the subclass itself, so listeners receive it without a cast.
 */
package com.dranoto.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.util.AppSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the platform server: a JSON POST to the server address plus the request's path, with
 * the common fields api_key, package, language, user_token (and fcm_token once known) besides the
 * request's own. The answer is {"code":0,"message":"","data":...}; code 0 is success.
 * <p>
 * The POST runs on a background thread and the listener is called on the main thread:
 * onResponse for any answer of the server (check isSuccess()), onFailure when none came (then
 * the error code is -1 and the message the exception's).
 */
public abstract class Request<T extends Request<T>> {

    public interface OnRequestListener<T> {
        void onResponse(T response);

        void onFailure(T request);
    }

    /** The error code when the server did not answer. */
    private static final int NO_ANSWER = -1;
    /** The error code when the server answered something that is not the expected JSON. */
    private static final int BAD_ANSWER = -2;

    /**
     * Applied both to connecting and to waiting for data, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A cached pool gives each concurrent request a thread and reuses idle ones; daemon threads do
     * not keep the process alive.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dranoto-request");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile boolean cancelled;
    /**
     * Starts at NO_ANSWER, so isSuccess is false until an answer with code 0 has been read.
     */
    private volatile int errorCode = NO_ANSWER;
    private volatile String errorMessage;

    /** The path after the server address, for example "/login". */
    protected abstract String getPath();

    /** Adds the request's own fields to the body. */
    protected void putFields(JSONObject body) throws JSONException {
    }

    /** Reads the data of a successful answer. */
    protected void parseData(JSONObject answer) throws JSONException {
    }

    /**
     * Sends the request; the listener may be null. The body is made from the session as it is
     * now. A request may be sent again once it has been answered.
     */
    public void send(final OnRequestListener<T> listener) {
        cancelled = false;
        // A handler is made on the main looper for each send, so the listener runs on the main
        // thread whichever thread sent.
        final Handler handler = new Handler(Looper.getMainLooper());
        String body = null;
        String url = null;
        try {
            // A JSONException here leaves body null, so no POST is made and onFailure reports
            // NO_ANSWER with the exception's message.
            body = buildBody().toString();
            url = Constants.getServerUrl() + getPath();
        } catch (JSONException e) {
            errorCode = NO_ANSWER;
            errorMessage = e.getMessage();
        }
        final String requestBody = body;
        final String requestUrl = url;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // answered is true for any HTTP answer, even an error status or a code other than
                // 0, so onResponse still needs isSuccess.
                final boolean answered = requestBody != null && post(requestUrl, requestBody);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread just before the call, so a cancel made before
                        // this turn suppresses it.
                        if (cancelled || listener == null) {
                            return;
                        }
                        if (answered) {
                            listener.onResponse(self());
                        } else {
                            listener.onFailure(self());
                        }
                    }
                });
            }
        });
    }

    /** No listener call follows for the sends made so far. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The value under key, or null when it is absent or JSON null. */
    protected static String optString(JSONObject json, String key) {
        // Unlike JSONObject.optString, which gives "" for an absent key, this gives null both for
        // an absent key and for JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    private JSONObject buildBody() throws JSONException {
        AppSession.SdkSession session = AppSession.currentSession();
        // The common fields come from the session at send time, and fcm_token is left out while
        // the session has none.
        JSONObject body = new JSONObject()
                .put("api_key", session.getApiKey())
                .put("package", PangApplication.getApplication().getPackageName())
                .put("language", AppSession.preferences().getLanguage())
                .put("user_token", session.getUserToken());
        if (session.getFcmToken() != null) {
            body.put("fcm_token", session.getFcmToken());
        }
        // The subclass's fields go in last, so one named like a common field replaces it.
        putFields(body);
        return body;
    }

    /** Returns false when no answer came. */
    private boolean post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // For statuses from 400 up the body is in the error stream, which can be null; read
            // turns that into "", which readAnswer then fails to parse.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            readAnswer(status, text);
            // Any status counts as answered once the body is read; only an IOException, such as a
            // timeout or a malformed address, gives false.
            return true;
        } catch (IOException e) {
            errorCode = NO_ANSWER;
            errorMessage = e.getMessage();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void readAnswer(int status, String text) {
        try {
            JSONObject answer = new JSONObject(text);
            int code = answer.getInt("code");
            // parseData runs before errorCode is set. If it throws, the catch below takes over, so
            // isSuccess is never true with data left unparsed.
            if (code == 0) {
                parseData(answer);
            }
            errorMessage = optString(answer, "message");
            errorCode = code;
        } catch (JSONException e) {
            // Examples: a 200 whose body is not JSON or has no code gives -2, and a 502 with an
            // HTML page gives errorCode 502 and the message "HTTP 502: ...".
            errorCode = status == HttpURLConnection.HTTP_OK ? BAD_ANSWER : status;
            errorMessage = "HTTP " + status + ": " + e.getMessage();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads to the end in 4096-byte chunks and decodes the whole body as UTF-8 at once, so a
        // character split across two chunks is kept whole.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
