/*
 * Builds and enqueues asynchronous GET, POST and PATCH requests on one shared OkHttpClient.
 * Callers fill an OkHttpManager.Builder with url, headers, a body source, callback, timeouts and
 * tag, call build, and then call one of the enqueue methods. Each enqueue derives a client with
 * that request's timeouts and builds the Request through buildRequest: url and tag first, then
 * headers, then a body chosen by method. It then hands the request to OkHttp with the callback.
 * The static cancel methods act on the shared client's dispatcher, which derived clients also use,
 * so they reach calls made through any instance.
 */
package jp.co.telvezo.smartfield.net;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.smartfield.util.LogUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpManager {
    private static final String TAG = "OkHttpManager";

    /**
     * JSON parameters are sent with this media type as the POST or PATCH body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Default for the connect, read and write timeouts, in seconds.
     */
    private static final int CONNECTION_TIMEOUT = 30;

    /**
     * Each enqueue calls newBuilder on this client, and the derived clients share its dispatcher
     * and connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Source retention only: lint checks that method arguments are one of the three constants, and
     * nothing is enforced at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GET, POST, PATCH})
    private @interface Method {}

    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PATCH = 2;

    private final String url;
    private final HashMap<String, String> headers;
    private final JSONObject jsonObject;
    private final HashMap<String, String> formBody;
    private final MultipartBody.Builder multipartBuilder;

    private final Callback callback;
    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;
    private final String tag;

    private OkHttpManager(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.jsonObject = builder.jsonObject;
        this.formBody = builder.formBody;
        this.multipartBuilder = builder.multipartBuilder;
        this.callback = builder.callback;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.tag = builder.tag;

    }

    //异步请求
    public void getEnqueue() {
        Log.d(TAG, LogUtils.getCurrentMethodName() + ": url = " + url);
        // Fails fast with NullPointerException before any network work when no callback was set,
        // because enqueue reports results only through it.
        Objects.requireNonNull(callback, "Enqueue Request must have a CallBack");
        // Timeouts are applied per call in seconds; in OkHttp a value of 0 means no timeout.
        client.newBuilder()
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
        .build()
        .newCall(buildRequest(GET))
        .enqueue(callback);
    }

    public void postEnqueue() {
        Log.d(TAG, LogUtils.getCurrentMethodName() + ": url = " + url);
        Objects.requireNonNull(callback, "Enqueue Request must have a CallBack");
        client.newBuilder()
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
        .build()
        .newCall(buildRequest(POST))
        .enqueue(callback);
    }

    public void patchEnqueue() {
        Log.d(TAG, LogUtils.getCurrentMethodName() + ": url = " + url);
        Objects.requireNonNull(callback, "Enqueue Request must have a CallBack");
        client.newBuilder()
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
        .build()
        .newCall(buildRequest(PATCH))
        .enqueue(callback);
    }

    /**
     * GET gets no body here; its JSON parameters are added to the query string by buildUrl
     * instead.
     */
    private Request buildRequest(@Method int method) {
        Request.Builder requestBuilder = new Request.Builder();

        //Create Url
        buildUrl(method, requestBuilder);

        //Create Header
        buildHeader(requestBuilder);

        //Create Params
        if (method == POST) {
            buildPostRequestBody(requestBuilder);
        } else if (method == PATCH) {
            buildPatchRequestBody(requestBuilder);
        }
        return requestBuilder.build();
    }

    private void buildUrl(@Method int method, Request.Builder builder) {
        // Checked again because build never validates; a builder on which setUrl was never called
        // reaches this point and throws when an enqueue method runs.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Request Url cannot be null!");
        }
        StringBuilder urlBuilder = new StringBuilder(url);
        if (method == GET) {
            // For GET only the JSON parameters are used, and form and multipart data are ignored;
            // String.valueOf turns nested objects into their JSON text.
            if (jsonObject != null) {
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        // The first parameter gets "?" and later ones get "&". This is detected by
                        // looking for a "?" already in the url, so an existing query string is
                        // extended. Example: "base" with {a:1, b:"x"} becomes "base?a=1&b=x". Keys
                        // and values are URL-encoded as UTF-8.
                        urlBuilder.append(urlBuilder.indexOf("?") < 0 ? "?" : "&")
                        .append(URLEncoder.encode(key, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(String.valueOf(jsonObject.get(key)), "UTF-8"));
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        builder.url(urlBuilder.toString());
        // The tag is stored on the request so cancelWithTag can match it; the default is an empty
        // string.
        builder.tag(tag);
    }

    private void buildHeader(Request.Builder builder) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                // Null or empty header values are skipped; for example, an empty API key sends no
                // header.
                if (!TextUtils.isEmpty(headers.get(key)))
                builder.addHeader(key, headers.get(key));
            }
        }
    }

    /**
     * At most one body is attached, with JSON over form and form over multipart; if none is set,
     * post is never called and Request.Builder keeps its default GET method.
     */
    private void buildPostRequestBody(Request.Builder builder) {
        if (jsonObject != null) {
            builder.post(RequestBody.create(JSON, jsonObject.toString()));
        } else if (formBody != null) {
            FormBody.Builder builder1 = new FormBody.Builder();
            for (String key : formBody.keySet()) {
                // Form values are added as given, and FormBody does the URL encoding.
                builder1.add(key, formBody.get(key));
            }
            builder.post(builder1.build());
        } else if (multipartBuilder != null) {
            builder.post(multipartBuilder.build());
        }
    }

    /**
     * Same precedence as POST, with early returns in place of an else chain.
     */
    private void buildPatchRequestBody(Request.Builder builder) {
        if (jsonObject != null) {
            builder.patch(RequestBody.create(JSON, jsonObject.toString()));
            return;
        }
        if (formBody != null) {
            FormBody.Builder builder1 = new FormBody.Builder();
            for (String key : formBody.keySet()) {
                builder1.add(key, formBody.get(key));
            }
            builder.patch(builder1.build());
            return;
        }
        if (multipartBuilder != null) {
            builder.patch(multipartBuilder.build());
        }
    }

    /**
     * Scans queued calls and then running ones, matching the request tag with equals; cancelled
     * calls report to their callback's onFailure.
     */
    public static void cancelWithTag(String tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(tag)) {
                Log.d(TAG, LogUtils.getCurrentMethodName() + ": tag = " + tag);
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(tag)) {
                Log.d(TAG, LogUtils.getCurrentMethodName() + ": tag = " + tag);
                call.cancel();
            }
        }
    }

    public static void cancelAllRequest() {
        // Cancels every queued and running call on the shared dispatcher, including calls made by
        // other callers.
        client.dispatcher().cancelAll();
    }

    /**
     * Timeouts start at 30 seconds and the tag as an empty string; every other field is null until
     * it is set.
     */
    public static class Builder {
        private String url;
        private HashMap<String, String> headers;
        private JSONObject jsonObject;
        private HashMap<String, String> formBody;
        private MultipartBody.Builder multipartBuilder;

        private Callback callback;
        private int connectTimeout = CONNECTION_TIMEOUT;
        private int readTimeout = CONNECTION_TIMEOUT;
        private int writeTimeout = CONNECTION_TIMEOUT;
        private String tag = "";

        /**
         * The constructor is private, so newInstance is the only way to get a Builder.
         */
        private Builder() {

        }

        public static Builder newInstance() {
            return new Builder();
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setUrl(String url) {
            // A null or empty url is rejected at once with NullPointerException.
            if (TextUtils.isEmpty(url)) {
                throw new NullPointerException("Request Url cannot be null!");
            }
            this.url = url;
            return this;
        }

        public Builder setHeaders(HashMap<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setFormBody(HashMap<String, String> formBody) {
            this.formBody = formBody;
            return this;
        }

        public Builder setMultipartBuilder(MultipartBody.Builder multipartBuilder) {
            this.multipartBuilder = multipartBuilder;
            return this;
        }

        /**
         * The same JSON object becomes GET query parameters or the POST or PATCH body, depending
         * on which enqueue method is called.
         */
        public Builder setParams(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * No validation happens here: a missing url or callback shows up only when an enqueue
         * method runs.
         */
        public OkHttpManager build() {
            return new OkHttpManager(this);
        }
    }
}
