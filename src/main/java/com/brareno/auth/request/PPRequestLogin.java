/*
 * Login request that builds its parameter map on each read. It adds the app key, device UDID,
 * Android OS release, locale, a rooted-device flag, an app version and API version "2", then
 * returns the base class map. Response handling is left to the base app request.
 */
package com.brareno.auth.request;

import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.app.request.PPRequestApp;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;

import java.util.Map;

public class PPRequestLogin<Result> extends PPRequestApp<Result> {
	
	private static final String PARAM_NAME_APP_KEY = "app_key";
	private static final String PARAM_NAME_UDID = "udid";
	private static final String PARAM_NAME_OS_VER = "os_ver";
	private static final String PARAM_NAME_LOCALE = "locale";
	private static final String PARAM_NAME_JAILBREAK = "jailbreak_yn";
	private static final String PARAM_NAME_APP_VER = "app_ver";
	private static final String PARAM_NAME_API_VERSION = "version";
	
	private static final String PARAM_VALUE_API_VERSION = "2";
	
    public PPRequestLogin(HttpScheme scheme, HttpMethod method, String uri, TypeToken typeToken) {
        super(scheme, method, uri, typeToken);
    }

    /**
     * Only delegates, so the login response is parsed exactly as any PPRequestApp response.
     */
    @Override
    public Result handleResponse(String jsonString) throws Throwable {
        return super.handleResponse(jsonString);
    }
    
    @Override
    public Map<String, Object> getParamMap() {
    	addParam(PARAM_NAME_APP_KEY, PPApp.getAppKey());
    	addParam(PARAM_NAME_UDID, PPDevice.Factory.getInstance().getUdid());
    	addParam(PARAM_NAME_OS_VER, Build.VERSION.RELEASE);
    	addParam(PARAM_NAME_LOCALE, PPDeviceUtil.getLocale());
    	// Rooted state is sent as the string "Y" or "N", not as a boolean.
    	addParam(PARAM_NAME_JAILBREAK, PPDeviceUtil.isRootedDevice() ? "Y" : "N");
    	// The app version is a fixed literal here rather than read from the installed package.
    	addParam(PARAM_NAME_APP_VER, "1.0");
    	// The API version is the constant "2" and is added last, just before the base map is
    	// returned.
    	addParam(PARAM_NAME_API_VERSION, PARAM_VALUE_API_VERSION);
    	
        return super.getParamMap();
    }

    
}
