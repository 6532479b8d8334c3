/*
 * Builds text messages and hands them to PPUnityReflection.sendMessage, addressed to the fixed
 * PP_UNITY object and PP_UNITY_METHOD. sendSuccess or sendFail stores the payload, fills in a
 * default method name and calls send. send prefixes a requestId|methodName| header and then either
 * emits one empty-body message or splits the payload into numbered parts of at most 850
 * characters.
 */
package com.brareno.unity;

import android.text.TextUtils;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/*
 * This class send message to Unity.
 */
public class PPUnityMessage {
    private static final String PP_UNITY_METHOD = "OnEvent2";
    private static final String PP_UNITY = "BrareNo";
    private static final String MESSAGE_SPLIT = "|";
    private static final int MESSAGE_LIMIT_LENGTH = 850;

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPUnityMessage.class);

    private final String mRequestId;
    /**
     * Filled in only when empty, so a name given to the constructor or set by an earlier send on
     * this instance is kept by later sends.
     */
    private String mMethodName;
    private String mJsonMessage;

    public PPUnityMessage(String requestId) {
        this.mRequestId = requestId;
    }

    public PPUnityMessage(String requestId, String methodName) {
        this.mRequestId = requestId;
        this.mMethodName = methodName;
    }

    public void sendSuccess(String jsonMessage) {
        this.mJsonMessage = jsonMessage;

        if (TextUtils.isEmpty(mMethodName)) {
            mMethodName = "onSuccess";
        }
        send();
    }

    public void sendFail(String jsonMessage) {
        this.mJsonMessage = jsonMessage;

        if (TextUtils.isEmpty(mMethodName)) {
            mMethodName = "onFail";
        }
        send();
    }


    private void send() {
        StringBuilder sb = new StringBuilder();
        sb.append(mRequestId).append(MESSAGE_SPLIT)
                .append(mMethodName).append(MESSAGE_SPLIT);

        if (TextUtils.isEmpty(mJsonMessage)) {
            //An empty message is sent as a single part with an empty body
            sb.append("1").append(MESSAGE_SPLIT).append("1").append(MESSAGE_SPLIT);
            PPUnityReflection.sendMessage(PP_UNITY, PP_UNITY_METHOD, sb.toString());

            logger.d("send to UnityMessage %s (%s)", mMethodName, mJsonMessage);
        } else {
            List<String> unityMsgBodyList = makeUnityMsgBody(mJsonMessage);
            sendUnitySplitsMessage(sb.toString(), unityMsgBodyList);
        }
    }

    private void sendUnitySplitsMessage(String unityMsgHead, List<String> unityMsgBodyList) {
        String unitySplitsMsg;
        for (int msgNo = 0; msgNo < unityMsgBodyList.size(); msgNo++) {
            // Each part reads head + partNo|partCount|chunk with partNo counting from 1; e.g. a
            // 2000-character payload becomes three messages: id|onSuccess|1|3| plus 850 chars,
            // then 2|3 with 850, then 3|3 with the last 300.
            unitySplitsMsg = unityMsgHead + (msgNo + 1) + MESSAGE_SPLIT
                    + unityMsgBodyList.size() + MESSAGE_SPLIT + unityMsgBodyList.get(msgNo);

            logger.d("send to Splits UnityMessage %s (%s)", mMethodName, unitySplitsMsg);
            PPUnityReflection.sendMessage(PP_UNITY, PP_UNITY_METHOD, unitySplitsMsg);
        }
    }

    /**
     * Only reached with a non-empty payload, because send handles the empty case itself, so the
     * final remainder is always added as the last part.
     */
    private List<String> makeUnityMsgBody(String msg) {
        String baseMsg = TextUtils.isEmpty(msg) ? "" : msg;
        List<String> unityMsgBodyList = new ArrayList<>();

        //If length of baseMsg is more than MESSAGE_LIMIT_LENGTH then cut off it from baseMsg
        while (baseMsg.length() > MESSAGE_LIMIT_LENGTH) {
            unityMsgBodyList.add(baseMsg.substring(0, MESSAGE_LIMIT_LENGTH));
            baseMsg = baseMsg.substring(MESSAGE_LIMIT_LENGTH);
        }

        //Last part of split message
        if (msg.length() > 0) {
            unityMsgBodyList.add(baseMsg);
        }

        return unityMsgBodyList;
    }
}
