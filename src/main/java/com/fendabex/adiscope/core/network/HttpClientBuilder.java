/*
 * Builds dynamic proxies for interfaces whose methods carry GetPath or PostPath, turning each call
 * into an ApiCall that, when run, builds a URL from baseUrl, the path template and encoded
 * arguments. It sends that URL over HttpURLConnection with the stored headers and the interceptor,
 * and converts a 2xx body by the method's generic return type. The setters' values are read each
 * time a request is sent, so a change affects every later send. An attempt that fails with an
 * IOException is retried once when retry is enabled; a non-2xx status is returned as a response,
 * not a failure.
 */
package com.fendabex.adiscope.core.network;

import com.fendabex.adiscope.core.network.annotation.BodyParam;
import com.fendabex.adiscope.core.network.annotation.GetPath;
import com.fendabex.adiscope.core.network.annotation.NamedQueryParam;
import com.fendabex.adiscope.core.network.annotation.PathParam;
import com.fendabex.adiscope.core.network.annotation.PostPath;
import com.fendabex.adiscope.core.network.annotation.QueryParam;
import com.fendabex.adiscope.core.util.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns an interface of annotated methods (GetPath/PostPath, PathParam, QueryParam,
 * NamedQueryParam, BodyParam) into ApiCalls over HttpURLConnection.
 */
public class HttpClientBuilder {
    /**
     * Used for both the connect and the read timeout of every attempt, in milliseconds (15 s
     * each).
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Sent on every request; as a ConcurrentHashMap it lets headers be added while another thread
     * iterates it for a request, but a null name or value throws.
     */
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    /**
     * Joined to the path with no separator, so the slash between them must be in one of the two
     * strings.
     */
    private volatile String baseUrl;
    /**
     * Checked only after a first IOException, on the thread that runs the call.
     */
    private volatile boolean retryEnabled;
    private ConverterFactory converterFactory;
    private RequestInterceptor requestInterceptor;

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setConverterFactory(ConverterFactory converterFactory) {
        this.converterFactory = converterFactory;
    }

    public void setRequestInterceptor(RequestInterceptor requestInterceptor) {
        this.requestInterceptor = requestInterceptor;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Object methods such as toString and hashCode run on the handler object itself
                // instead of becoming requests.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // The proxy passes null args for a no-argument method; the empty array makes
                // send's loop run zero times.
                return newCall(method, args == null ? new Object[0] : args);
            }
        });
    }

    /**
     * Nothing is sent here: the request is built and sent only when the Callable runs, and again
     * on each call of it.
     */
    private ApiCall<Object> newCall(final Method method, final Object[] args) {
        return new ApiCall<>(new Callable<ApiResponse<Object>>() {
            @Override
            public ApiResponse<Object> call() throws Exception {
                try {
                    return send(method, args);
                } catch (IOException e) {
                    // Only one retry is made: a second IOException propagates to the call.
                    if (!retryEnabled) {
                        throw e;
                    }
                    // The retry rebuilds and resends the whole request, so a POST body is sent a
                    // second time.
                    return send(method, args);
                }
            }
        });
    }

    private ApiResponse<Object> send(Method method, Object[] args) throws IOException {
        GetPath get = method.getAnnotation(GetPath.class);
        // Each interface method must carry GetPath or PostPath; one with neither fails here with a
        // NullPointerException.
        String path = get != null ? get.value() : method.getAnnotation(PostPath.class).value();
        StringBuilder query = new StringBuilder();
        String body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof PathParam) {
                    // Replaces every occurrence of {name}; a placeholder with no matching argument
                    // stays in the URL as written.
                    path = path.replace("{" + ((PathParam) annotation).value() + "}", encode(args[i]));
                } else if (annotation instanceof QueryParam) {
                    // The first query argument opens with '?', later ones with '&'; a QueryParam
                    // "a" of 1 followed by a NamedQueryParam "b" of "x y" gives "?a=1&b=x+y".
                    query.append(query.length() == 0 ? "?" : "&").append(((QueryParam) annotation).value()).append('=').append(encode(args[i]));
                } else if (annotation instanceof NamedQueryParam) {
                    query.append(query.length() == 0 ? "?" : "&").append(((NamedQueryParam) annotation).value()).append('=').append(encode(args[i]));
                } else if (annotation instanceof BodyParam) {
                    // If several parameters carry BodyParam, only the last one's JSON is sent.
                    body = Serializer.getInstance().serialize(args[i]);
                }
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + query).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod(get != null ? "GET" : "POST");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Runs after the stored headers, so it can override them, and before the body is written,
        // because once getOutputStream connects, request properties can no longer be changed.
        if (requestInterceptor != null) {
            requestInterceptor.intercept(connection);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }

        int code = connection.getResponseCode();
        // Any status outside 200 to 299, redirects included, yields a response with a null body.
        if (code < 200 || code >= 300) {
            String error = read(connection.getErrorStream());
            // Falls back to the status line's message when the error body is missing or empty.
            return new ApiResponse<>(code, null, error == null || error.isEmpty() ? connection.getResponseMessage() : error);
        }
        String text = read(connection.getInputStream());
        return new ApiResponse<>(code, convert(method, text), null);
    }

    private Object convert(Method method, String text) {
        // The return type must be parameterized, as in ApiCall<X>; for ApiCall<List<Item>> the raw
        // List is used, so the converter never sees Item.
        Type type = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        Class<?> resultClass = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        // A Void result type or a null or empty body gives a null result without calling the
        // converter.
        if (resultClass == Void.class || text == null || text.isEmpty()) {
            return null;
        }
        if (resultClass == String.class) {
            return text;
        }
        // converterFactory must be set before any request whose result type is neither Void nor
        // String and whose body is not empty.
        return converterFactory.convert(resultClass, text);
    }

    private static String encode(Object value) throws IOException {
        // null becomes an empty value; URLEncoder uses form encoding, so a space becomes '+' even
        // inside a path segment.
        return URLEncoder.encode(String.valueOf(value == null ? "" : value), "UTF-8");
    }

    /**
     * Reads the whole stream in 4096-byte chunks, decodes it as UTF-8 and closes it even on
     * failure; a null stream, which getErrorStream can return, gives null.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
