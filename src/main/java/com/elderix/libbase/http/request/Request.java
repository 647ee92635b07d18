/*
 * Builds one HTTP call from a method, path, params and headers, and hands the outcome to an
 * IHttpCallBack. execute() resolves the data type from the callback's generic declaration. call()
 * then runs on an io thread: it merges headers, builds the URL or form body, sends the request and
 * turns the reply into an ApiResult or an HttpException. That value travels to the main thread as
 * one item. The GlobalConfig must be set on PPHttp before a call runs, or the failure arrives
 * through onError.
 */
package com.elderix.libbase.http.request;

import android.util.Log;

import com.elderix.libbase.http.PPHttp;
import com.elderix.libbase.http.callback.IHttpCallBack;
import com.elderix.libbase.http.config.GlobalConfig;
import com.elderix.libbase.http.exception.HttpException;
import com.elderix.libbase.http.json.JsonUtil;
import com.elderix.libbase.http.model.ApiResult;
import com.elderix.libbase.http.model.IApiResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.trello.rxlifecycle3.LifecycleTransformer;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * One request. execute() calls onStart at once, runs the call on an io thread and delivers the
 * envelope (or the failure) and then onComplete on the main thread. With lifeCycle(...) the
 * result is dropped once that lifecycle has ended.
 */
public class Request {
    private static final String TAG = "PPHttp";

    private final String method;
    private final String url;
    /**
     * Kept in insertion order, so query or form fields go out in the order given; a repeated key
     * keeps its first position with the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private LifecycleTransformer<?> lifecycle;

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public Request params(Map<String, ?> params) {
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Values become text through String.valueOf, so a null value is sent as "null" and 5
            // as "5".
            this.params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return this;
    }

    public Request header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Request lifeCycle(LifecycleTransformer<? extends Object> transformer) {
        this.lifecycle = transformer;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void execute(final IHttpCallBack<T> callBack) {
        final Type type = dataType(callBack);
        // onStart runs on the calling thread, before the request is queued.
        callBack.onStart();
        Observable<Object> observable = Observable.fromCallable(() -> call(type))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (lifecycle != null) {
            // The lifecycle transformer ends the stream when its event comes; the observer then
            // gets onComplete without onNext, and no callback method runs.
            observable = observable.compose((ObservableTransformer) lifecycle);
        }
        observable.subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object result) {
                if (result instanceof HttpException) {
                    callBack.onError((HttpException) result);
                } else {
                    callBack.onSuccess((IApiResult<T>) result);
                }
                // onComplete follows both branches, so every delivered result ends with exactly
                // one onComplete.
                callBack.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                // Reached when call() throws, for example when no GlobalConfig is set, because
                // that lookup sits before its try; the failure is reported as CODE_NETWORK.
                callBack.onError(new HttpException(HttpException.CODE_NETWORK, e.getMessage()));
                callBack.onComplete();
            }

            @Override
            public void onComplete() {
                // Ended without a result: the lifecycle ended first and the result is dropped.
            }
        });
    }

    /**
     * Runs the call; returns the parsed envelope or the HttpException of a failure (never throws,
     * so a failure after the lifecycle ended goes nowhere).
     */
    private Object call(Type type) {
        GlobalConfig config = PPHttp.getInstance().getGlobalConfig();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        for (Map.Entry<String, String> entry : config.getCommonHeaders().headersMap.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        // Request headers are added second, and header() replaces, so a request header overrides a
        // common header of the same name.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        try {
            // A relative path with no base URL, or a malformed URL, throws here and ends in the
            // CODE_PARSE branch below.
            HttpUrl httpUrl = HttpUrl.get(fullUrl(config.getBaseUrl()));
            // Any method other than "GET" is sent as a POST with a form body.
            if ("GET".equals(method)) {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                builder.url(urlBuilder.build()).get();
            } else {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
                builder.url(httpUrl).post(form.build());
            }
            OkHttpClient client = config.getOkHttpClient();
            try (Response response = client.newCall(builder.build()).execute()) {
                // The body can be read only once, so it is kept as text for both the log line and
                // the parser.
                String body = response.body() == null ? "" : response.body().string();
                if (PPHttp.getInstance().isDebug()) {
                    Log.d(TAG, method + " " + response.request().url() + " -> " + response.code() + " " + body);
                }
                // A non-2xx status skips parsing: a 404 becomes code "404" with the status
                // message.
                if (!response.isSuccessful()) {
                    return new HttpException(String.valueOf(response.code()), response.message());
                }
                return parse(body, type);
            }
        } catch (IOException e) {
            // Connection, timeout and read failures become CODE_NETWORK ("-1").
            return new HttpException(HttpException.CODE_NETWORK, e.getMessage());
        } catch (Exception e) {
            // Malformed JSON, a body that is not an object, or data that does not fit the type
            // becomes CODE_PARSE ("-2").
            return new HttpException(HttpException.CODE_PARSE, e.getMessage());
        }
    }

    private String fullUrl(String baseUrl) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return url.startsWith("/") ? base + url : base + "/" + url;
    }

    /**
     * {code,msg,data}: on success data becomes the callback's type; a String type gets data's raw
     * JSON text. A failed envelope keeps no data.
     */
    private static ApiResult<Object> parse(String body, Type type) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        // getAsString turns a numeric 1 and a string "1" into the same text, so either one passes
        // the success check.
        String code = text(root.get("code"));
        String msg = text(root.get("msg"));
        JsonElement data = root.get("data");
        Object value = null;
        // Data is parsed only on success, and only when it is present and not null; otherwise
        // value stays null.
        if (ApiResult.SUCCESS_CODE.equals(code) && data != null && !data.isJsonNull()) {
            if (type == String.class) {
                // Example: data "abc" gives abc, and data {"a":1} gives the text {"a":1}.
                value = data.isJsonPrimitive() ? data.getAsString() : data.toString();
            } else {
                value = JsonUtil.getGson().fromJson(data, type);
            }
        }
        return new ApiResult<>(code, msg, value);
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * The type argument the callback's class gives IHttpCallBack, found on its generic
     * superclasses and interfaces; Object when it is not fixed.
     */
    private static Type dataType(Object callBack) {
        // Walks from the callback's class up through its superclasses, checking each generic
        // superclass and interface. For new HttpCallBack<User>(){} the first candidate is
        // HttpCallBack<User>; its raw type is assignable to IHttpCallBack, which gives User.
        for (Class<?> c = callBack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type[] interfaces = c.getGenericInterfaces();
            Type[] candidates = new Type[interfaces.length + 1];
            candidates[0] = c.getGenericSuperclass();
            System.arraycopy(interfaces, 0, candidates, 1, interfaces.length);
            for (Type t : candidates) {
                if (t instanceof ParameterizedType
                        && IHttpCallBack.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    // A wildcard such as ? extends User resolves to its bound, User.
                    if (arg instanceof WildcardType) {
                        arg = ((WildcardType) arg).getUpperBounds()[0];
                    }
                    // A type variable, as in class Base<T> extends HttpCallBack<T>, is not
                    // concrete, so the search goes on up the hierarchy.
                    if (!(arg instanceof TypeVariable)) {
                        return arg;
                    }
                }
            }
        }
        return Object.class;
    }
}
