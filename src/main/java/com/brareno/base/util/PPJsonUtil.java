/*
 * Turns a JSON object string into a HashMap of its top-level keys and values; nested objects and
 * arrays stay as org.json values.
 */
package com.brareno.base.util;

import android.text.TextUtils;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPJsonUtil {

    private static PPLogger logger = PPLoggerFactory.getLogger(PPJsonUtil.class);

    public static Map<String, Object> convertJSONString(String jsonParam) {
        Map<String, Object> paramMap = new HashMap<String, Object>();

        // Null, empty or unparseable input yields an empty map rather than null, and parse errors
        // are only logged.
        if (!TextUtils.isEmpty(jsonParam)) {
            try {
                JSONObject params = new JSONObject(jsonParam);

                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    paramMap.put(key, params.get(key));
                }
            } catch (JSONException e) {
                logger.e(e);
            }
        }
        return paramMap;
    }
}
