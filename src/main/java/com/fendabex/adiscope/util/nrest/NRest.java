/*
 * Implements API interfaces at runtime with a dynamic proxy: each call becomes an Executor holding
 * the method and arguments, and the Executor later calls send. send reads the method's annotations
 * to build the path, query, form or JSON body, applies the default headers and the interceptor,
 * and performs one blocking HttpURLConnection exchange. Successful bodies go through the
 * ResponseBodyConverter; other codes come back with the raw text. Base URL, headers and converter
 * are read at send time, so they must be set before sending.
 */
package com.fendabex.adiscope.util.nrest;

import com.fendabex.adiscope.core.rest.http.Body;
import com.fendabex.adiscope.core.rest.http.Field;
import com.fendabex.adiscope.core.rest.http.Get;
import com.fendabex.adiscope.core.rest.http.Path;
import com.fendabex.adiscope.core.rest.http.Post;
import com.fendabex.adiscope.core.rest.http.Query;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small REST client: create() implements an interface whose methods carry the core.rest.http
 * annotations and return Executor. Requests go through HttpURLConnection to baseUrl + path.
 */
public class NRest {

    /**
     * Volatile so setters on one thread are seen by sends running on pool threads.
     */
    private volatile String baseUrl;
    /**
     * Guarded by its own monitor; send copies it under the lock so a header added mid-request
     * cannot break iteration.
     */
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
    private volatile ResponseBodyConverter bodyConverter;
    private volatile ConnectionInterceptor connectionInterceptor;
    private volatile boolean showDebugLog;

    public void setShowDebugLog(boolean showDebugLog) {
        this.showDebugLog = showDebugLog;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Replaces any earlier value of the same header. A null value is not sent.
     */
    public void addDefaultHeader(String name, String value) {
        synchronized (defaultHeaders) {
            defaultHeaders.put(name, value);
        }
    }

    public void setBodyConverter(ResponseBodyConverter bodyConverter) {
        this.bodyConverter = bodyConverter;
    }

    public void setConnectionInterceptor(ConnectionInterceptor connectionInterceptor) {
        this.connectionInterceptor = connectionInterceptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Object methods such as toString and hashCode run on the handler itself, so they
                // never produce an Executor.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // Each interface method must therefore return Executor<X>; send later reads X from
                // that signature.
                return new Executor<>(NRest.this, method, args);
            }
        });
    }

    @SuppressWarnings("unchecked")
    <T> Response<T> send(Method method, Object[] args) throws IOException {
        Get get = method.getAnnotation(Get.class);
        // A method without @Get is taken as @Post.
        String path = get != null ? get.value() : method.getAnnotation(Post.class).value();
        StringBuilder query = new StringBuilder();
        StringBuilder form = new StringBuilder();
        String json = null;

        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Path) {
                    // URLEncoder writes spaces as "+", which is literal in a path, so they become
                    // %20: "a b" turns into "a%20b". A null Path argument is inserted as the text
                    // "null".
                    path = path.replace("{" + ((Path) annotation).value() + "}",
                            encode(String.valueOf(args[i])).replace("+", "%20"));
                } else if (args[i] == null) {
                    // Every other annotation skips null arguments, so a null @Query or @Field is
                    // left out of the request entirely.
                    continue;
                } else if (annotation instanceof Query) {
                    append(query, ((Query) annotation).value(), args[i]);
                } else if (annotation instanceof Field) {
                    append(form, ((Field) annotation).value(), args[i]);
                } else if (annotation instanceof Body) {
                    // With several @Body parameters the last non-null one wins, and a JSON body
                    // replaces any @Field data.
                    json = Utils.getNson().toJson(args[i]);
                }
            }
        }

        String url = baseUrl + path + (query.length() > 0 ? "?" + query : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(get != null ? "GET" : "POST");
            Map<String, String> headers;
            synchronized (defaultHeaders) {
                // Copy under the lock, then set properties outside it.
                headers = new LinkedHashMap<>(defaultHeaders);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A header put with a null value is skipped, which effectively turns it off.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (json != null) {
                // Set before the interceptor runs, so the interceptor can still override it.
                connection.setRequestProperty("Content-Type", "application/json");
            }
            if (connectionInterceptor != null) {
                connectionInterceptor.intercept(connection);
            }

            String requestBody = json != null ? json : form.toString();
            if (showDebugLog) {
                Logger.debug(connection.getRequestMethod() + " " + url + (get != null ? "" : " " + requestBody));
            }
            // Only POST writes a body; an empty form still sends a zero-length one.
            if (get == null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                out.close();
            }

            int code = connection.getResponseCode();
            // For 400 and above the text comes from getErrorStream, which can be null; read maps
            // that to "".
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (showDebugLog) {
                Logger.debug(code + " " + url + " " + text);
            }

            // Any code outside 200-299 returns with no body and the text as errorBody, without
            // touching the converter.
            if (code < 200 || code >= 300) {
                return new Response<>(code, null, text);
            }
            // X must be a plain class, not itself generic, for this cast to hold.
            Class<?> type = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            Object body = null;
            if (type == String.class) {
                body = text;
            } else if (type != Void.class && !text.isEmpty()) {
                // bodyConverter must be set before any call whose X is neither String nor Void and
                // whose answer has text.
                body = bodyConverter.convert(type, text);
            }
            return new Response<>(code, (T) body, null);
        } finally {
            // Runs even when writing, reading or conversion throws.
            connection.disconnect();
        }
    }

    private static void append(StringBuilder builder, String name, Object value) throws IOException {
        // Separators go only between pairs: a then b gives "a=1&b=2".
        if (builder.length() > 0) {
            builder.append('&');
        }
        // String.valueOf turns values such as 5 or true into "5" and "true" before encoding.
        builder.append(encode(name)).append('=').append(encode(String.valueOf(value)));
    }

    private static String encode(String value) throws IOException {
        // The charset-name form declares UnsupportedEncodingException, a subclass of IOException,
        // hence the throws clause.
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes the whole body as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when reading fails.
            in.close();
        }
    }
}
