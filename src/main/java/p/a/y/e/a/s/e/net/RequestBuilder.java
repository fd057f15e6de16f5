/*
 * Builds and sends one GET. url and params only store state, build returns the same object, and
 * execute adds the params as query parameters and queues the call on a shared OkHttp client. The
 * reply goes to the JsonCallback's parse on OkHttp's worker thread, and exactly one of onResponse
 * or onError is then posted to the main looper.
 */
package p.a.y.e.a.s.e.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP GET with query parameters, sent off the main thread; the callback runs on the main
 * thread.
 */
public class RequestBuilder {
    /**
     * One client serves all requests, so connections and threads are pooled rather than created
     * for each call.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private String url;
    /**
     * Starts empty so that execute works when params is never called.
     */
    private Map<String, String> params = Collections.emptyMap();

    public static RequestBuilder get() {
        return new RequestBuilder();
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestBuilder build() {
        return this;
    }

    public void execute(JsonCallback callback) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url. It does so on the
        // caller's thread, before any callback runs.
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // addQueryParameter percent-encodes names and values, so callers pass raw text such as
            // a token.
            httpUrl.addQueryParameter(param.getKey(), param.getValue());
        }
        // Created for each call; it only needs the main looper, to which both outcomes are posted.
        Handler mainThread = new Handler(Looper.getMainLooper());
        CLIENT.newCall(new Request.Builder().url(httpUrl.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainThread.post(() -> callback.onError(call, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the exceptions
                // below.
                try (ResponseBody body = response.body()) {
                    // A status outside 2xx becomes an IOException whose message is "HTTP " plus
                    // the code, for example "HTTP 404", and that message reaches onError.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Parsing runs here, off the main thread; only its result is posted across.
                    Object result = callback.parse(body.string());
                    mainThread.post(() -> callback.onResponse(result));
                } catch (IOException | RuntimeException e) {
                    mainThread.post(() -> callback.onError(call, e));
                }
            }
        });
    }
}
