/*
 * Request type that sends the shared auth instance's current access token as a header and logs out
 * on an access-token error response.
 */
package com.brareno.auth.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequestBase;

import java.util.Map;

public class PPRequestAuth<Result> extends PPRequestBase<Result> {
	private final PPAuthImpl auth;
	private static final String HEADER_NAME_ACCESS_TOKEN = "access_token";
	
    public PPRequestAuth(HttpScheme scheme, HttpMethod method, String uri, TypeToken typeToken) {
        super(scheme, method, uri, typeToken);
        auth = (PPAuthImpl)PPAuth.Factory.getInstance();
    }

    @Override
    protected Throwable handleResponseError(JsonResult<?> result) {
    	// On the access-token error code, the stored session is dropped by logout before the base
    	// class builds the Throwable, which is still returned unchanged.
    	if (result.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code)) {
    		auth.logout();
    	}
    	return super.handleResponseError(result);
    }
    
    @Override
    public Map<String, Object> getHeaders() {
    	// The token is read each time headers are built, not at construction, so the value current
    	// at send time is used.
    	addHeader(HEADER_NAME_ACCESS_TOKEN, auth.getAccessToken());
    	
        return super.getHeaders();
    }
}
