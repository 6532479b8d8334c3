/* Stand-in for OneStore's IAP library (not served): reads a payment answer's JSON. */
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConverterFactory {

    public interface Converter {
        Response fromJson(String json);
    }

    public static Converter getConverter() {
        return new Converter() {
            @Override
            public Response fromJson(String json) {
                try {
                    JSONObject result = new JSONObject(json).getJSONObject("result");
                    Response response = new Response();
                    response.result.code = result.getString("code");
                    response.result.message = result.optString("message", null);
                    response.result.txid = result.optString("txid", null);
                    response.result.receipt = result.optString("receipt", null);
                    return response;
                } catch (JSONException | NullPointerException e) {
                    return null;
                }
            }
        };
    }
}
