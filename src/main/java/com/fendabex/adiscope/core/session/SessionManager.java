/*
 * Owns the HTTP client shared by all service calls and the session that authorizes them. The
 * constructor configures the client once with retries, the base host, a form content type,
 * response deserialization, and a per-request interceptor that adds auth and user-agent headers.
 * It then builds the SessionApi from that client. start launches a background task that reads the
 * device and advertising IDs, signs them with the media secret and asks the server for a session
 * key, which it stores as the Authorization value. Calls routed through runWhenSessionReady are
 * held in a list until that task finishes, then sent from its onPostExecute whether or not a key
 * was obtained.
 */
package com.fendabex.adiscope.core.session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.fendabex.adiscope.core.AdiscopeManager;
import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.ApiCallback;
import com.fendabex.adiscope.core.network.ApiResponse;
import com.fendabex.adiscope.core.network.ConverterFactory;
import com.fendabex.adiscope.core.network.HttpClientBuilder;
import com.fendabex.adiscope.core.network.RequestInterceptor;
import com.fendabex.adiscope.core.cache.AnalyticsReporter;
import com.fendabex.adiscope.core.util.DeviceUtil;
import com.fendabex.adiscope.core.util.HmacSigner;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.Serializer;
import com.fendabex.adiscope.core.model.SessionInit;
import com.fendabex.adiscope.core.model.UserAgent;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

public class SessionManager {
    private static SessionManager instance;

    private HttpClientBuilder httpClient;
    private SessionApi sessionApi;
    /**
     * Null until a successful init sets it to "Bearer " plus the session key; the interceptor and
     * runWhenSessionReady both treat empty as no session.
     */
    private String authorization;

    /**
     * The most recently launched init task; its status decides whether runWhenSessionReady queues
     * a call or checks for a key.
     */
    private SessionInitTask sessionInitTask;
    /**
     * Calls waiting for an init task; emptied after each task's onPostExecute has run them.
     */
    private ArrayList<Runnable> pendingCallbacks = new ArrayList<>();

    private String mediaId;
    private String mediaSecret;
    private Activity activity;


    /**
     * The base host is fixed here from the dev marker check and is changed afterwards only by
     * setUseCloudFront.
     */
    public SessionManager() {
        httpClient = new HttpClientBuilder();
        httpClient.setRetryEnabled(true);
        if(isDevServerMode()) {
            httpClient.setBaseUrl("https://edge-dev.sdk-service.example");
        } else {
            httpClient.setBaseUrl("https://edge.sdk-service.example");
        }

        httpClient.addHeader("Content-Type", "application/x-www-form-urlencoded");
        httpClient.setConverterFactory(new ConverterFactory() {
            @Override
            public Object convert(Class objectType, String data) {
                return Serializer.getInstance().deserialize(data, objectType);
            }
        });
        // Runs for each outgoing connection and reads authorization at that moment. Calls built
        // before init finishes therefore still carry the key if it exists by the time they are
        // sent.
        httpClient.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(HttpURLConnection connection) {
                if (!TextUtils.isEmpty(authorization)) {
                    connection.setRequestProperty("Authorization", authorization);
                }

				// The user-agent header is added only once AdiscopeManager holds an activity, that
				// is, after initialize has stored one.
				if(AdiscopeManager.getInstance().getActivity() != null ) {
					UserAgent userAgent = Serializer.createUserAgent(AdiscopeManager.getInstance().getActivity());
					connection.setRequestProperty("user-agent", Serializer.getInstance().serialize(userAgent));
				}
            }
        });

        sessionApi = httpClient.create(SessionApi.class);
    }

    public static SessionManager getInstance() {
        if (null == instance) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static SessionApi getApi() {
        return getInstance().sessionApi;
    }

    public String getBaseUrl() {
        return httpClient.getBaseUrl();
    }

    /**
     * Keeps the credentials and activity so that startSessionInit can launch a new init later. The
     * thread pool executor lets the task run in parallel instead of waiting on AsyncTask's serial
     * default executor.
     */
    public void start(Activity activity, String mediaId, String mediaSecret) {
        this.mediaId = mediaId;
        this.mediaSecret = mediaSecret;
        this.activity = activity;

        sessionInitTask = new SessionInitTask(activity, mediaId, mediaSecret);
        sessionInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false and starts nothing until start has supplied an activity and non-empty
     * credentials.
     */
    public boolean startSessionInit() {
        if(activity != null && !TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(mediaSecret)) {
            sessionInitTask = new SessionInitTask(activity, mediaId, mediaSecret);
            sessionInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        return false;
    }

    // Runs the call now if a session key exists; otherwise queues it until session init finishes
    public void runWhenSessionReady(final ApiCall call, final ApiCallback callback) {
        // There are three cases. If a task is running, the call joins the queue. If the task is
        // finished or absent and there is no key, the call is queued and a new init is tried. If a
        // key is present, the call is sent now. For example, after an init whose server reply
        // failed, authorization is still null, so a getUnitStatus call is queued and a fresh task
        // started, which sends it in onPostExecute.
        if (sessionInitTask == null || sessionInitTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (TextUtils.isEmpty(authorization)) {
                pendingCallbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        call.enqueue(callback);
                    }
                });

                // Before start has given an activity and credentials, the call waits for start.
                startSessionInit();
            } else {
                call.enqueue(callback);
            }
        } else {
            pendingCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    call.enqueue(callback);
                }
            });
        }
    }

    /**
     * True when a marker file exists at the root of external storage; any exception while checking
     * counts as false. It is checked again on each setUseCloudFront call.
     */
    private static boolean isDevServerMode() {
        boolean isDevServerMode = false;
        try {
            isDevServerMode = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "adiscopesdk_dev_server.txt").exists();
        } catch (Exception e){
            e.printStackTrace();
        }

        Log.d("checkDeveloperSetting", "isDevServerMode: " + isDevServerMode);

        return isDevServerMode;
    }

    public String getAuthorization() {
        return authorization;
    }


    /**
     * Runs the whole init off the main thread; within the task, only onPostExecute touches
     * pendingCallbacks.
     */
    private class SessionInitTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String mediaId;
        private String mediaSecret;

        private SessionInitTask(Context context, String mediaId, String mediaSecret) {
            this.context = context;
            this.mediaId = mediaId;
            this.mediaSecret = mediaSecret;
        }

        @Override
        protected void onPreExecute() {
            // Nothing to do
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The device token serves as the udid query value, a header and the manager's user
            // token.
            String udid = DeviceUtil.getDeviceToken(context);
            String adId = "";
            String signature = "";
            String packageName = context.getPackageName();

            // adId 조회
            try {
                // Any Throwable from the advertising ID lookup leaves adId empty, and init still
                // continues with the empty value.
                AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adIdInfo != null) {
                    adId = adIdInfo.getId();
                } else {
                    Logger.logError("AdvertisingIdClient info is null");
                }
            } catch (Throwable e) {
                Logger.logError("failed to get google ad-id: ", e);
                adId = "";
            }

            if (TextUtils.isEmpty(adId)) {
                Logger.logError("google ad id empty");
            }

            // udid, adid 저장
            httpClient.addHeader("udid", udid);
            // Headers go on the shared client, so later requests of every kind carry udid and
            // adid.
            httpClient.addHeader("adid", adId);
            AdiscopeManager.getInstance().setUserToken(udid);
            AdiscopeManager.getInstance().setAdId(adId);

            // 서명
            String messageForSign = String.format("%s:%s:%s", mediaId, udid, adId);
            // Keyed by the media secret over "mediaId:udid:adId"; with mediaId m1, udid d1 and no
            // ad ID, the message is "m1:d1:". A signing failure leaves signature empty, which
            // skips the request below.
            try {
                signature = HmacSigner.hmacSha256Base64(mediaSecret, messageForSign);
            } catch (Throwable e) {
                Logger.logError("generating signature failed: ", e);
            }

            // 세션 초기화
            if (!TextUtils.isEmpty(signature)) {
                // Executed synchronously, since this code already runs on a background thread.
                ApiCall<SessionInit> call = SessionManager.getApi().initSession(mediaId, udid, adId, signature, packageName);

                try {
                    ApiResponse<SessionInit> response = call.execute();

                    // Only a successful response sets authorization. A server error or an
                    // exception leaves it as it was, so with no earlier key the queued calls go
                    // out without one.
                    if (response.isSuccessful()) {
                        // 성공
                        authorization = "Bearer " + response.getBody().getSessionKey();

                        // The analytics event is recorded only for a successful init.
                        AnalyticsReporter.getInstance().enqueue("successInit", null);
                    } else {
                        // 서버 에러
                        Logger.logError("sessionInit is failed: " + response.getErrorMessage());
                    }
                } catch (Exception e) {
                    // 요청했으나 응답받기 실패
                    Logger.logError("sessionInit onFailure: ", e);
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, whatever its outcome.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Run pending callbacks
            runPendingCallbacks(aVoid);
        }

        /**
         * Each runnable only enqueues its call, so the loop does not wait for responses. The list
         * is cleared after the loop, so each queued call runs once per drain.
         */
        protected void runPendingCallbacks(Void aVoid) {
            // Run pending callbacks, then clear them
            Iterator<Runnable> iterator = pendingCallbacks.iterator();

            while(iterator.hasNext()) {
                Runnable next = iterator.next();
                next.run();
            }

            pendingCallbacks.clear();
        }
    }



    /**
     * Has no effect in dev server mode. Passing true selects the proxy edge host, and passing
     * false restores the default host.
     */
    public void setUseCloudFront(boolean enable) {
        if(isDevServerMode() == false) {
            if (enable == true) {
                httpClient.setBaseUrl("https://edge-cf.sdk-service.example");
            } else {
                httpClient.setBaseUrl("https://edge.sdk-service.example");
            }
        }
    }
}
