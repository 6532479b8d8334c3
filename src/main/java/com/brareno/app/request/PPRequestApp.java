package com.brareno.app.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.base.util.PPSecureUtil;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequestBase;

import java.util.Map;

/**
 * App용 Header를 설정하는 Request
 */
public class PPRequestApp<Result> extends PPRequestBase<Result> {
    /**
     * The "fp" header carries a hash of the "ts" value and the app secret, so the two headers must
     * be sent as a pair.
     */
    private static final String HEADER_NAME_PACKET_FP = "fp";
    private static final String HEADER_NAME_PACKET_TS = "ts";
    private static final String HEADER_NAME_API_VER = "ver";
    private static final String HEADER_VALUE_API_VER = "4";
    private static final String HEADER_NAME_APP_KEY = "app_key";
    private static final String PARAM_NAME_APP_ID = "app_id";


    /**
     * App에 대한 요청을 위한 Request를 생성하는 생성자.
     *
     * @param scheme HTTP Protocol scheme 타입
     * @param method HTTP Method 타입
     * @param urlPath 요청 URL 경로
     * @param type 응답 타입
     */
    public PPRequestApp(HttpScheme scheme, HttpMethod method, String urlPath, TypeToken<?> type) {
        super(scheme, method, urlPath, type);
    }

    /**
     * Override한 메소드로 App 요청을 위한 Header를 셋팅한다.
     * <pre>
     * Header 정보:
     * [Header-Name]    [Value]
     * app_id           App ID
     * app_secret       App Secret
     * fp		        패킷 해쉬 값
     * ts		        타임스탬프 값
     * ver		        API version 값
     * </pre>
     */
    @Override
    public Map<String, Object> getHeaders() {
        // Headers are added again on every call, so each request gets a fresh timestamp and hash.
        // The app id and secret go in the headers as well as the parameters.
        addHeader(PARAM_NAME_APP_ID, PPApp.getAppId());
        addHeader("app_secret", PPApp.getAppSecret());
        // One clock reading feeds both the hash and the "ts" header; reading the clock twice could
        // let them differ.
        long currentTimestamp = System.currentTimeMillis();
        String hash = PPSecureUtil.generateTimestampHash(currentTimestamp, PPApp.getAppSecret());

        addHeader(HEADER_NAME_PACKET_FP, hash);
        addHeader(HEADER_NAME_PACKET_TS, Long.toString(currentTimestamp));
        addHeader(HEADER_NAME_API_VER, HEADER_VALUE_API_VER);

        return super.getHeaders();
    }

    /**
     * Override한 메소드로 App 요청에서 사용하는 공통 Param 설정
     * <pre>
     * Parameter 정보:
     * [Param-Name]     [Value]
     * app_id		    App ID
     * app_secret       App Secret
     * </pre>
     */
    @Override
    public Map<String, Object> getParamMap() {
        // Every parameter map gets the app id and secret, added to any request-specific
        // parameters.
        addParam(PARAM_NAME_APP_ID, PPApp.getAppId());
        addParam("app_secret", PPApp.getAppSecret());
        return super.getParamMap();
    }
}
