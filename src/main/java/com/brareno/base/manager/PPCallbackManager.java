/*
 * Keeps callbacks in a static table keyed by random request codes. registerCallback stores a
 * callback, signals onPrepare and returns its code; onActivityResult later looks the code up,
 * removes it, signals onComplete and posts the outcome to the main thread. A successful result
 * delivers the intent's value extra, its exception extra, or null; any other result code delivers
 * the exception extra or a PPCancelException.
 */
package com.brareno.base.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;

import java.util.Random;

/**
 * 요청의 콜백을 모아놓은 매니저
 */
public class PPCallbackManager {
    private volatile static SparseArray<PPCallback<Object>> callbacks = new SparseArray<>();

    /**
     * 콜백을 등록한다. 요청코드는 작업완료후 Callback을 구별하기 위하여 사용된다.
     * @param callback   콜백
     * @return           요청코드
     */
    public static short registerCallback(PPCallback<Object> callback) {
        if (callback == null) {
            throw new NullPointerException("Argument 'callback' cannot be null");
        }
        short requestCode = generateRequestCode();
        callbacks.put(requestCode, callback);

        // onPrepare runs on the caller's thread right after the callback is stored, before the
        // code is returned.
        callback.onPrepare();
        return requestCode;
    }

    /**
     * registerCallback에서 요청된 작업이 완료되였을때 호출된다.
     * @param requestCode    요청코드
     * @param resultCode     결과코드
     */
    public static boolean onActivityResult(int requestCode, final int resultCode, final Intent data) {
        boolean handled = false;
        final PPCallback<Object> callback = callbacks.get(requestCode);
        if (callback != null) {
            // Removing the entry first means a second result with the same code finds nothing and
            // returns false.
            callbacks.remove(requestCode);
            callback.onComplete();
            if (resultCode == Activity.RESULT_OK) {
                // Checking value before exception means an intent carrying both is reported as
                // success.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            if (data.hasExtra("value")) {
                                callback.onSuccess(data.getSerializableExtra("value"));
                                return;
                            }
                            else if (data.hasExtra("exception")) {
                                callback.onFail((PPException) data.getSerializableExtra("exception"));
                                return;
                            }
                        }
                        callback.onSuccess(null);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null && data.hasExtra("exception")) {
                            callback.onFail((PPException) data.getSerializableExtra("exception"));
                            return;
                        }
                        callback.onFail(new PPCancelException());
                    }
                });
            }
            handled = true;
        }
        // False tells the caller the request code was not registered here.
        return handled;
    }

    /**
     * 10000부터 32766사이의 값들만 취한다.
     *
     * @return  requestCode
     */

    private static short generateRequestCode() {
        // nextInt gives 0 to 32766; codes under 10000 are drawn again by recursion, so about 30
        // percent of draws retry and the result stays within 10000 to 32766.
        int reqCode = new Random().nextInt(Short.MAX_VALUE);
        return (reqCode < 10000) ? generateRequestCode() : (short) reqCode;
    }
}
