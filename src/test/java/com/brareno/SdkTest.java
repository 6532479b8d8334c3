package com.brareno;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.model.PPApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.platform.PlatformServer;

/**
 * Base of the SDK tests: a fresh SDK state per test, pointed at the stand-in platform server
 * through the SDK's own DEV settings, and a callback that records what it got.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    public static final long APP_ID = 1001;
    public static final String APP_KEY = "baccarat-app-key";
    public static final String APP_SECRET = "baccarat-app-secret";

    protected PlatformServer server;
    protected Application context;

    /** Process-wide SDK singletons, cleared so each test starts as a new process would. */
    private static final String[][] SINGLETONS = {
            {"com.brareno.base.PPBase$Factory", "instance"},
            {"com.brareno.device.PPDevice$Factory", "instance"},
            {"com.brareno.auth.PPAuth$Factory", "instance"},
            {"com.brareno.member.PPMember$Factory", "instance"},
            {"com.brareno.base.manager.PPDataCacheManager", "cache"},
            {"com.brareno.app.request.api.PPAppApi", "crackApps"},
            {"com.brareno.network.request.PPRequest", "HEADER_VALUE_USER_AGENT"},
    };

    @Before
    public void setUpSdk() throws Exception {
        resetSingletons();
        server = new PlatformServer().start();
        server.addApp(APP_ID, APP_KEY, APP_SECRET, "Vegas Baccarat");
        context = RuntimeEnvironment.getApplication();
        new PPConfig.Builder(context)
                .Network().setApiServer(PPApiServer.DEV)
                .setDevApiServerAddress(server.address())
                .setDevWebServerWebAddress(server.address())
                .and().build().apply();
        PPApiServer.DEV.setStaticAddress(server.address());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        ReflectionHelpers.setStaticField(PPSdk.class, "initialized", false);
    }

    /** Logs the member in on the stand-in server and stores the login as the SDK does. */
    protected LoginResult login(PlatformServer.Member member) {
        LoginResult result = PPGsonManager.getInstance().fromJson(PlatformServer.GSON.toJson(server.login(member)), LoginResult.class);
        ((PPAuthImpl) PPAuth.Factory.getInstance()).setLoginResult(result);
        return result;
    }

    /** Records every callback event in order. */
    public static class Recorder<T> extends PPCallback<T> {
        public final List<String> events = new ArrayList<>();
        public T value;
        public PPException error;

        @Override public void onPrepare() { events.add("prepare"); }
        @Override public void onComplete() { events.add("complete"); }
        @Override public void onSuccess(T result) { value = result; events.add("success"); }
        @Override public void onFail(PPException e) { error = e; events.add("fail"); }

        public boolean done() {
            return events.contains("success") || events.contains("fail");
        }
    }

    /** What the stand-in server answers a GET of the address, or a form POST of the body. */
    public static byte[] fetch(String address, byte[] body) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body);
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The page a web screen's view loads: its address, posted with its form data when it has some. */
    public static String page(PPActivity screen) throws java.io.IOException {
        Object web = screen.getSupportFragmentManager().findFragmentById(R.id.pp_container);
        byte[] postData = ReflectionHelpers.getField(web, "postData");
        return new String(fetch(ReflectionHelpers.getField(web, "address"), postData), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until the recorder has its answer (10 s at most). */
    protected static <T> Recorder<T> await(Recorder<T> recorder) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!recorder.done()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer; events so far " + recorder.events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return recorder;
    }
}
