/*
 * Exercises the base layer directly, without screens. It covers PPBase's context, version and
 * foreground tracking, the data cache surviving a singleton reset, log filtering, and PPTask's
 * callback order and cancellation through the load dialog. It also checks JSON mapping with
 * PPGsonManager and PPJsonUtil, the hashing and date helpers, and image loading from the server
 * into a view. Session is a plain class that PPGsonManager fills from snake_case keys.
 */
package com.brareno.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brareno.SdkTest;
import com.brareno.auth.request.api.model.JsonObjectWrapper;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPOptionConfig;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.dialog.PPLoadDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.task.PPTask;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPImageUtil;
import com.brareno.base.util.PPJsonUtil;
import com.brareno.base.util.PPSecureUtil;
import com.brareno.network.api.model.JsonResult;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BaseServicesTest extends SdkTest {

    /**
     * The camelCase fields are filled from snake_case JSON keys; loginDt is read from epoch
     * milliseconds and extra from a nested JSON object.
     */
    static class Session {
        String userName;
        Date loginDt;
        JsonObjectWrapper extra;
    }

    @Test
    public void baseContextForegroundAndCache() throws Exception {
        PPBase base = PPBase.Factory.getInstance();
        assertSame(context, base.getAppContext());
        assertEquals("1.8 190122", base.getSdkVersion());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The activity built through setup is resumed, so the app counts as foreground until it is
        // paused.
        assertTrue(base.isAppForeground());
        screen.pause();
        assertFalse(base.isAppForeground());

        PPDataCacheManager.putString("seat", "banker");
        PPDataCacheManager.putLong("chips", 5000L);
        PPDataCacheManager.remove("chips");
        // The cache field has just been nulled, so after initialize the "seat" value can only come
        // from persisted data; "chips" was removed, so its default of -1 is returned.
        resetSingletons();
        PPBase.Factory.getInstance().initialize(context);
        assertEquals("banker", PPDataCacheManager.getString("seat", null));
        assertEquals(-1, PPDataCacheManager.getLong("chips", -1));

        // With log level 1 the error line is written and the debug line is not, so exactly one
        // entry appears under the prefixed tag.
        new PPOptionConfig.Builder().setLogLevel(1).build().apply();
        PPLoggerFactory.getLogger(BaseServicesTest.class).d("hidden %d", 1);
        PPLoggerFactory.getLogger(BaseServicesTest.class).e("shown %d", 2);
        assertEquals(1, ShadowLog.getLogsForTag("[BrareNo]BaseServicesTest").size());
        assertEquals("shown 2", ShadowLog.getLogsForTag("[BrareNo]BaseServicesTest").get(0).msg);
    }

    @Test
    public void tasksReportInOrderAndTheLoadDialogCancelsThem() throws Exception {
        Recorder<String> ok = new Recorder<>();
        new PPTask<String, String>(ok) {
            @Override
            protected String doWork(String s) {
                return s + "!";
            }
        }.executePPTaskPool("win");
        assertEquals("win!", await(ok).value);
        assertEquals("[prepare, complete, success]", ok.events.toString());

        Recorder<String> failed = new Recorder<>();
        new PPTask<String, String>(failed) {
            @Override
            protected String doWork(String s) {
                // An unchecked exception thrown in doWork reaches onFail as a PPException carrying
                // the same message.
                throw new IllegalStateException("table closed");
            }
        }.executeDefaultTaskPool("x");
        assertEquals("table closed", await(failed).error.getErrorMsg());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch release = new CountDownLatch(1);
        Recorder<String> inner = new Recorder<>();
        // PPCallbackDialog wraps inner and shows a load dialog while the task runs; setTask links
        // the two so that cancelling the dialog cancels the task.
        PPCallbackDialog<String> dialogCallback = new PPCallbackDialog<>(activity, inner);
        PPTask<String, String> task = new PPTask<String, String>(dialogCallback) {
            @Override
            protected String doWork(String s) {
                try {
                    // Blocks the worker until the dialog has been cancelled, so the cancel happens
                    // while the task is still running.
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return s;
            }
        };
        dialogCallback.setTask(task);
        task.executePPTaskPool("slow");
        PPLoadDialog loading = (PPLoadDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        loading.cancel();
        release.countDown();
        // Polls for up to 100 rounds of 10 ms for complete, which can only arrive after the worker
        // returns.
        for (int i = 0; i < 100 && !inner.events.contains("complete"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(task.isCancelled());
        assertFalse(loading.isShowing());
        // A cancelled task reports complete but neither success nor fail.
        assertEquals("the cancel is not reported as a failure", "[prepare, complete]", inner.events.toString());
    }

    @Test
    public void jsonDatesAndHashes() {
        Session session = PPGsonManager.getInstance().fromJson(
                "{\"user_name\":\"kim\",\"login_dt\":1548115200000,\"extra\":{\"vip\":true}}", Session.class);
        assertEquals("kim", session.userName);
        assertEquals(1548115200000L, session.loginDt.getTime());
        assertTrue(session.extra.getJsonObject().get("vip").getAsBoolean());
        session.extra = null;
        // A null field is written out as null rather than left out.
        assertEquals("{\"user_name\":\"kim\",\"login_dt\":1548115200000,\"extra\":null}", PPGsonManager.getInstance().toJson(session));
        JsonResult<Map<String, Object>> result = PPGsonManager.getInstance().fromJson("{\"result_code\":\"000\",\"value\":{\"a\":1}}",
                new TypeToken<JsonResult<Map<String, Object>>>() {
                }.getType());
        assertEquals("000", result.getResultCode());
        // Gson reads untyped JSON numbers into a Map<String, Object> as Double, hence 1.0.
        assertEquals(1.0, result.getValue().get("a"));

        // PPJsonUtil, by contrast, gives 3 back as an Integer and the flag as a Boolean.
        Map<String, Object> config = PPJsonUtil.convertJSONString("{\"n\":3,\"flag\":true,\"s\":\"x\"}");
        assertEquals(3, config.get("n"));
        assertEquals(true, config.get("flag"));
        // PPException's message is a JSON body holding response_code, with the text under
        // value.error_message.
        assertEquals("{\"response_code\":7,\"value\":{\"error_message\":\"bad bet\"}}", new PPException(7, "bad bet").getMessage());

        // Both helpers return lowercase hex: 32 characters for the 128-bit MD5 and 64 for the
        // 256-bit SHA-256.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PPSecureUtil.getMd5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", PPSecureUtil.getSha256("abc"));
        assertTrue(PPDateUtil.generateRfc7231_GmtDate().matches("[A-Z][a-z]{2}, \\d{2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));
        assertTrue(PPDateUtil.generateTimestamp().matches("\\d{14}"));
        // getTodayDay returns an instant that is not after now and less than 25 hours before it;
        // getNextNDay(3) lies at least 71 hours later.
        long today = PPDateUtil.getTodayDay();
        assertTrue(today <= System.currentTimeMillis() && System.currentTimeMillis() - today < 25 * 3600 * 1000L);
        assertTrue(PPDateUtil.getNextNDay(3) - today >= 71 * 3600 * 1000L);
        // Calendar month 0 is January, so the month prints as 01; the 13:00 time is dropped, and
        // the year, month and day each carry a Korean unit mark.
        assertEquals("2019년 01월 22일", PPDateUtil.getDateKor(new java.util.GregorianCalendar(2019, 0, 22, 13, 0).getTimeInMillis()));
    }

    @Test
    public void imagesLoadFromTheServerIntoViews() throws Exception {
        ImageView view = new ImageView(context);
        // The image loads from the server; the loop idles the looper for up to 500 rounds of 10 ms
        // until a BitmapDrawable is set.
        PPImageUtil.displayImageNoCache(server.url("/img/8x6.png"), view);
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // The decoded bitmap keeps the served image's size of 8 by 6.
        assertEquals(8, drawable.getBitmap().getWidth());
        assertEquals(6, drawable.getBitmap().getHeight());
        // A missing image gives null rather than throwing.
        assertNull(PPImageUtil.getBitmapByUri(server.url("/img/missing")));
    }
}
