/*
 * Naver login: after the base checks pass, run starts the Naver OAuth activity, and its handler
 * either fetches the user profile or reports cancel or failure. RequestApiTask downloads the
 * profile XML off the main thread, then parses resultcode, message and id when it completes. It
 * reports a JSON SnsLoginInfo with the access token only when the result code and message both
 * match.
 */
package com.brareno.sns.fragment.naver;

import android.os.AsyncTask;

import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PPNaverLoginFragment extends PPNaverFragment {
    @Override
    protected boolean run() {
        boolean result = false;
        if (super.run()) {
            result = true;
            mOAuthLoginInstance.startOauthLoginActivity(getActivity(), new OAuthLoginHandler() {
                @Override
                public void run(boolean success) {
                    if (success) {
                        new RequestApiTask().execute();
                    } else {
                        String errorCode = mOAuthLoginInstance.getLastErrorCode(getContext()).getCode();
                        // Only the error code "user_cancel" is treated as a cancellation; any
                        // other code is reported with its description.
                        if (errorCode.equals("user_cancel")) {
                            onCancel();
                        } else {
                            String errorDesc = mOAuthLoginInstance.getLastErrorDesc(getContext());
                            onFail(new PPSnsException(getSnsProvider(), String.format("errorCode: %s, errorDesc : %s", errorCode, errorDesc)));
                        }
                    }
                }
            });
        }

        return result;
    }

    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        /**
         * The token is read when the task object is created, before execute. The same value is
         * used for the request and in the reported login info.
         */
        private String mAccessToken = mOAuthLoginInstance.getAccessToken(getActivity());

        RequestApiTask() {
            // NO-OP
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/getUserProfile.xml";
            // doInBackground runs on a worker thread, and its returned body is handed to
            // onPostExecute on the main thread.
            return mOAuthLoginInstance.requestApi(getActivity(), mAccessToken, url);
        }

        @Override
        protected void onPostExecute(String content) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(content));
                SnsLoginInfo loginInfo = new SnsLoginInfo(getSnsProvider(), mSnsAppId);
                String resultCode = null;
                String message = null;
                // Tags are matched by name at any depth, so a repeated tag keeps its last value.
                // After nextText the parser sits on the end tag, which next() then steps past.
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String name = xpp.getName();
                        if ("resultcode".equals(name)) {
                            resultCode = xpp.nextText();
                        } else if ("message".equals(name)) {
                            message = xpp.nextText();
                        } else if ("id".equals(name)) {
                            loginInfo.setId(xpp.nextText());
                        }
                    }
                    xpp.next();
                }
                // Success needs resultcode "00" and message "success". Any other pair, including a
                // tag that never appeared and was left null, is reported with both values.
                if ("00".equals(resultCode) && "success".equals(message)) {
                    loginInfo.setAccessToken(mAccessToken);
                    onSuccess(PPGsonManager.getInstance().toJson(loginInfo));
                } else {
                    onFail(new PPSnsException(getSnsProvider(), String.format("request user profile fail, resultCode : %s, message : %s", resultCode, message)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse error, including a null body, is reported with the exception message
                // followed by the raw content.
                onFail(new PPSnsException(getSnsProvider(), e.getMessage() + "\n" + content, e));
            }
        }
    }
}
