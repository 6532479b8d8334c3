/*
 * Adapts a PPCallback so that results reach Unity through one PPUnityMessage built from the
 * request id. A success result is serialized with PPGsonManager and wrapped in an envelope with
 * response_code 0, while a failure sends only the exception's message.
 */
package com.brareno.unity.callback;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.unity.PPUnityMessage;

import java.util.Locale;

/*
 * This class is CallBack from Unity Wrapper to Unity.
 */
public class PPUnityCallback<Result> extends PPCallback<Result> {
    private final PPUnityMessage unityMessage;
    
    public PPUnityCallback(String requestId) {
        this.unityMessage = new PPUnityMessage(requestId);
    }
    
    public PPUnityCallback(String requestId, String methodName) {
        this.unityMessage = new PPUnityMessage(requestId, methodName);
    }

    @Override
    public void onSuccess(Result result) {
        String resultJson = PPGsonManager.getInstance().toJson(result);
        sendSuccessMessage(resultJson);
    }

    @Override
    public void onFail(PPException e) {
        unityMessage.sendFail(e.getMessage());
    }

    public void sendSuccessMessage(String value) {
        // value is inserted unquoted, so it must already be JSON text; e.g. value true gives
        // {"response_code":0, "value": true}.
        String jsonMessage = String.format(Locale.US, "{\"response_code\":%d, \"value\": %s}", 0, value);
        unityMessage.sendSuccess(jsonMessage);
    }
}
