/*
 * Request type that never targets the static host and, each time the sender reads headers or
 * params, adds a locale header plus fixed device and locale params.
 */
package com.brareno.network.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;

import java.util.Locale;
import java.util.Map;

public class PPRequestBase<Result> extends PPRequest<Result> {

    public PPRequestBase(HttpScheme scheme, HttpMethod method, String url, TypeToken typeToken) {
        super(scheme, method, url, typeToken, false);
    }

    @Override
    public Map<String, Object> getHeaders() {
        addHeader("locale", Locale.getDefault().toString());
        return super.getHeaders();
    }

    @Override
    public Map<String, Object> getParamMap() {
        // These go into the same map the network task uses for path variables and for the query or
        // form body.
        addParam("device_cd", "ANDROID");
        addParam("local_cd", PPDeviceUtil.getLocaleCode().name());
        return super.getParamMap();
    }
}
