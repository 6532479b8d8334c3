/*
 * Describes one HTTP call: its scheme, method, path template, expected result type and whether it
 * targets the static host. It also collects headers, form params and multipart parts before
 * sending. The sender reads getParamMap, getHeaders and getPartSet, then passes the body text to
 * handleResponse, which parses it with Gson and unwraps JsonResult envelopes. clear empties all
 * three collections so a reused instance starts fresh.
 */
package com.brareno.network.request;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.multipart.PPPart;
import com.brareno.purchase.PPPurchaseConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PPRequest<Result> {

    /**
     * The same mutable maps are handed to callers through the getters, and getHeaders writes its
     * defaults into this map, replacing any caller value with the same name.
     */
    private final Map<String, Object> mHeader = new HashMap<String, Object>();
    private final Map<String, Object> mParamMap = new HashMap<String, Object>();
    private final Set<PPPart> mPartSet = new HashSet<PPPart>();

    private final HttpScheme mScheme;
    private final HttpMethod mMethod;
    private final String mUrl;
    /**
     * Its type drives Gson parsing in handleResponse and so decides what Result is at runtime.
     */
    private final TypeToken mTypeToken;
    /**
     * When true, the network task uses the server's static host instead of its API host.
     */
    private final boolean mStaticAt;

    public PPRequest(HttpScheme scheme, HttpMethod method, String url, TypeToken typeToken, boolean staticAt) {
        mScheme = scheme;
        mMethod = method;
        mUrl = url;
        mTypeToken = typeToken;
        mStaticAt = staticAt;
    }

    @SuppressWarnings("unchecked")
    public Result handleResponse(String resultString) throws Throwable {

        // Gson parses the whole body into the token's type; a JsonResult is checked below, and any
        // other type is returned as parsed.
        Result result = PPGsonManager.getInstance().fromJson(resultString, mTypeToken.getType());

        if (result instanceof JsonResult) {
            JsonResult<Result> jsonResult = (JsonResult<Result>) result;
            // Keeps the raw body on the envelope so the exception built on failure can carry it.
            jsonResult.setRespBody(resultString);

            // A null result code counts as failure; only API_OK unwraps to the inner value, so
            // callers get the payload rather than the envelope.
            if (jsonResult.getResultCode() != null && jsonResult.getResultCode().equals(ErrorCode.API_OK.code)) {
                result = jsonResult.getValue();
            } else {
                throw handleResponseError(jsonResult);
            }
        }
        return result;
    }

    /**
     * Subclasses can override this to return other exception types for an envelope; handleResponse
     * throws whatever is returned.
     */
    protected Throwable handleResponseError(JsonResult<?> jsonResult) {
        return new PPApiException(jsonResult);
    }

    public Map<String, Object> getHeaders() {
        // Every call puts these defaults again, so Date and Device-Date are regenerated and a
        // caller-set header of the same name is replaced.
        addHeader("Accept", "*/*");
        addHeader("Accept-Charset", "utf-8");
        addHeader("Accept-Encoding", "gzip");
        addHeader("Accept-Language", PPDeviceUtil.getDeviceLanguage());
        addHeader("Content-Type", "application/x-www-form-urlencoded");
        addHeader("Date", PPDateUtil.generateRfc7231_GmtDate());
        addHeader("Device-Date", PPDateUtil.generateRfc7231_Date());
        addHeader("User-Agent", makePmangAgent());
        return mHeader;
    }

    public void addHeader(String name, Object value) {
        mHeader.put(name, value);
    }

    public Map<String, Object> getParamMap() {
        return mParamMap;
    }

    public void addParam(String key, Object obj) {
        mParamMap.put(key, obj);
    }

    public void addPart(PPPart part) {
        mPartSet.add(part);
    }

    public Set<PPPart> getPartSet() {
        return mPartSet;
    }

    public HttpScheme getScheme() {
        return mScheme;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public TypeToken getTypeToken() {
        return mTypeToken;
    }

    public boolean isStaticAt() {
        return mStaticAt;
    }

    /**
     * The network task calls this after every request, on success or failure; scheme, method and
     * URL stay set, so the object can be filled and sent again.
     */
    public void clear() {
        mHeader.clear();
        mParamMap.clear();
        mPartSet.clear();
    }

    /**
     * Built once and cached for all requests; volatile so other threads see the finished string,
     * and two threads racing both build the same value.
     */
    private static volatile String HEADER_VALUE_USER_AGENT;
    private String makePmangAgent() {
        if (HEADER_VALUE_USER_AGENT == null) {
            TelephonyManager tm = (TelephonyManager) PPBase.Factory.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            StringBuilder builder = new StringBuilder();
            builder.append("BrareNo SDK ");
            builder.append(PPBase.Factory.getInstance().getSdkVersion());
            // The result looks like "BrareNo SDK <version> (ANDROID <release>, <model>,
            // <manufacturer>, <store>[, <operator>][, <country>])".
            builder.append(" (ANDROID " + Build.VERSION.RELEASE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + PPPurchaseConfig.getStore());

            String operName = tm.getSimOperatorName();
            String country = tm.getSimCountryIso();
            // Operator and country are added only when non-empty, so a device without a SIM gets a
            // shorter agent string.
            if (!TextUtils.isEmpty(operName))
                builder.append(", " + tm.getSimOperatorName());
            if (!TextUtils.isEmpty(country))
                builder.append(", " + tm.getSimCountryIso());

            builder.append(")");
            HEADER_VALUE_USER_AGENT = builder.toString();
        }
        return HEADER_VALUE_USER_AGENT;
    }
}
