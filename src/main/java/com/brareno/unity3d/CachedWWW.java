/*
 * Fetches URLs on a background AsyncTask, reading from Android's HttpResponseCache when it is
 * installed and falling back to the network, then signals a Unity object with UnitySendMessage.
 * The static open, close, flush and delete methods drive that cache through reflection, so a
 * missing class or method lands in a catch block. queryData builds a Task, starts it on the UI
 * thread and returns it at once. The Unity message carries only the caller's key, and the outcome
 * stays on the returned Task, read through its getters once isBusy turns false.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class CachedWWW {
    private static PPLogger logger = PPLoggerFactory.getLogger(CachedWWW.class);

    public static final String TAG = "CachedWWW";

    public static final String CACHE_CONTROL = "Cache-Control";

    public static final String HTTP_CACHE_NAME = "android.net.http.HttpResponseCache";
    public static final String CACHE_RESPONSE_NAME = "java.net.CacheResponse";

    /**
     * Installs the cache in a CachedWWW folder under the app's cache directory with the given byte
     * limit; returns false when any step throws, including when the class or its install method
     * cannot be found.
     */
    public synchronized static boolean open(Context context, long maxSize) {
        boolean installed = true;
        try {
            // Below Froyo, HTTP keep-alive is switched off for the whole process through a system
            // property.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                System.setProperty("http.keepAlive", "false");
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "CachedWWW");

            Method install = Class.forName(HTTP_CACHE_NAME).getMethod("install", File.class, long.class);
            install.invoke(null, cacheDir, maxSize);
        } catch (Exception e) {
            e.printStackTrace();
            installed = false;
        }

        return installed;
    }

    public synchronized static boolean open(Context context) {
        // Default limit is 10 * 1024 * 1024 = 10,485,760 bytes.
        return open(context, 10 * 1024 * 1024);
    }

    /**
     * Does nothing when no cache is installed; any error is printed and swallowed, as in flush and
     * delete.
     */
    public synchronized static void close() {
        try {
            Object sInstalledCache = getInstalledCache();
            if (sInstalledCache != null) {
                Method close = Class.forName(HTTP_CACHE_NAME).getMethod("close");
                close.invoke(sInstalledCache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static void flush() {
        try {
            Object sInstalledCache = getInstalledCache();
            if (sInstalledCache != null) {
                Method flush = Class.forName(HTTP_CACHE_NAME).getMethod("flush");
                flush.invoke(sInstalledCache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static void delete() {
        try {
            Object sInstalledCache = getInstalledCache();
            if (sInstalledCache != null) {
                Method delete = Class.forName(HTTP_CACHE_NAME).getMethod("delete");
                delete.invoke(sInstalledCache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no cache is installed or when the lookup itself throws, and every caller
     * treats that as having no cache.
     */
    private static Object getInstalledCache() {
        Object cache = null;
        try {
            Method getInstalled = Class.forName(HTTP_CACHE_NAME).getMethod("getInstalled");
            cache = getInstalled.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cache;
    }

    public abstract static class OnComplete {
        public abstract void onComplete(Result result);
    }

    /**
     * Codes follow HTTP style: 502 for a plain exception, the server's status for an
     * HttpException, 200 OK with data, and code 0 with no data for the message-only form used on
     * cancellation.
     */
    private static class Result {
        public Exception error;
        public int code;
        public String message;
        public byte[] data;
        public boolean cached;

        public Result(Exception error) {
            this.error = error;
            this.code = 502;
            this.message = "Bad gateway - " + error.getMessage();
        }

        public Result(HttpException e) {
            this.error = e;
            this.code = e.code;
            this.message = e.message;
        }

        public Result(byte[] data, boolean cached) {
            this.data = data;
            this.cached = cached;
            this.code = 200;
            this.message = "OK";
        }

        public Result(String message) {
            this.message = message;
        }
    }

    /**
     * Carries the status code and message read from the connection after a failed read, with the
     * original IOException as its cause.
     */
    public static class HttpException extends IOException {

        private static final long serialVersionUID = 1L;
        public int code;
        public String message;

        HttpException(IOException e, int code, String message) {
            super(e);
            this.code = code;
            this.message = message;
        }
    }

    public CachedWWW.Task queryData(final Activity activity,
                                    final String objectName, final String methodName, final String key,
                                    final String url) {
        return queryData(activity, objectName, methodName, key, url, null, false);
    }

    public CachedWWW.Task queryData(final Activity activity,
                                    final String objectName, final String methodName, final String key, final String url, final boolean ignoreCache) {
        return queryData(activity, objectName, methodName, key, url, null, ignoreCache);
    }

    /**
     * The completion callback passes only key to Unity; headers may be null, and the shorter
     * overloads pass null headers, the shortest also ignoreCache false.
     */
    public CachedWWW.Task queryData(final Activity activity,
                                    final String objectName, final String methodName, final String key,
                                    final String url, Map<String, String> headers,
                                    final boolean ignoreCache) {
        final Task task = createTask(url, headers, ignoreCache, new OnComplete() {
            @Override
            public void onComplete(Result result) {
                UnityPlayer.UnitySendMessage(objectName, methodName, key);
            }
        });
        // Started through runOnUiThread because AsyncTask.execute has to be called from the main
        // thread; the task may be returned before it has started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
        return task;
    }

    private Task createTask(final String urlString,
                            final Map<String, String> headers, final boolean ignoreCache,
                            final OnComplete callback) {
        return new Task() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Result doInBackground(Void... params) {
                Result result;
                try {
                    URL url = new URL(urlString);
                    byte[] data = null;
                    boolean cached = false;
                    // openConnection does not connect yet, so request properties can still be read
                    // and changed below before readResponseBody triggers the request.
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(true);
                    if (headers != null) {
                        for (Map.Entry<String, String> e : headers.entrySet()) {
                            String key = e.getKey();
                            String value = e.getValue();
                            conn.addRequestProperty(key, value);
                        }
                    }

                    // 2592000 seconds is 30 * 24 * 3600; setRequestProperty replaces any
                    // Cache-Control value the caller passed in headers.
                    conn.setRequestProperty(CACHE_CONTROL, "max-stale=2592000"); // 30 days
                    if (!ignoreCache) {
                        /*
                         * Cached Http Available if HttpResponseCache installed.
                         */
                        try {
                            // The cache lookup receives the same request headers, max-stale
                            // included, and has to run before the connection connects, because
                            // getRequestProperties throws once it is connected.
                            data = getCachedData(url.toURI(), "GET", conn.getRequestProperties());
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // On a cache hit the connection is never read, so no network request is made
                    // and the result is flagged cached; a URI error or a miss falls through to the
                    // network.
                    if (data != null) {
                        cached = true;
                    } else {
                        if (ignoreCache) {
                            // With ignoreCache, no-cache replaces max-stale so a stored copy must
                            // be revalidated with the server.
                            conn.setRequestProperty(CACHE_CONTROL, "no-cache");
                        }
                        data = readResponseBody(conn); // This is blocked query !!!
                    }
                    result = new Result(data, cached);
                } catch (HttpException e) {
                    e.printStackTrace();
                    result = new Result(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new Result(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Result result) {
                // mResult is set before the callback runs, so isBusy is already false and the
                // getters return the result by the time Unity is told.
                callback.onComplete(mResult = result);
            }

            @Override
            protected void onCancelled(Result result) {
                // Cancellation yields a Result with code 0, no data and the message Cancelled.
                callback.onComplete(mResult = new Result("Cancelled"));
            }
        };
    }

    public abstract static class Task extends AsyncTask<Void, Void, Result> {

        /**
         * volatile so threads other than the UI thread, which writes it in onPostExecute or
         * onCancelled, see the stored result.
         */
        protected volatile Result mResult;

        public boolean isBusy() {
            return this.mResult == null;
        }

        public byte[] getData() {
            return mResult != null ? mResult.data : null;
        }

        public boolean hasData() {
            return getData() != null;
        }

        public boolean isCached() {
            return mResult != null ? mResult.cached : false;
        }

        public int getStatusCode() {
            return mResult != null ? mResult.code : 0;
        }

        public String getMessage() {
            return mResult != null ? mResult.message : "";
        }

    }


    /**
     * Asks the installed cache for a stored response to this GET and reads its body fully; null
     * when no cache is installed, nothing is stored, or any reflective call throws.
     */
    private byte[] getCachedData(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
        Object sInstalledCache = getInstalledCache();
        if(sInstalledCache != null) {
            try {
                Method get = Class.forName(HTTP_CACHE_NAME).getMethod("get", URI.class, String.class, Map.class);
                Object cacheResponse = get.invoke(sInstalledCache, uri, requestMethod, requestHeaders);
                if (cacheResponse != null) {
                    Method getBody = Class.forName(CACHE_RESPONSE_NAME).getMethod("getBody");
                    InputStream ins = (InputStream) getBody.invoke(cacheResponse);
                    return streamToByteArray(ins);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * When getInputStream throws, as HttpURLConnection does for error statuses, the status and
     * message are read and, if the code is nonzero, wrapped in an HttpException; otherwise the
     * original exception is rethrown and ends up as a 502 Result.
     */
    private static byte[] readResponseBody(HttpURLConnection conn) throws IOException {
        try {
            return streamToByteArray(conn.getInputStream());
        } catch (IOException e) {
            int statusCode = conn.getResponseCode();
            String message = conn.getResponseMessage();
            if (statusCode != 0)
                throw new HttpException(e, statusCode, message);
            throw e;
        }
    }

    /**
     * Copies the stream into memory in reads of up to 4096 bytes and always closes it, ignoring
     * close errors; a null stream gives null.
     */
    private static byte[] streamToByteArray(InputStream ins) throws IOException {
        if (ins == null)
            return null;
        try {
            byte[] buff = new byte[4096];
            int n;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = ins.read(buff)) != -1) {
                out.write(buff, 0, n);
            }
            return out.toByteArray();
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
            }
        }
    }
}
