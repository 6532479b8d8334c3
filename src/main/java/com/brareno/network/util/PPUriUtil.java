/*
 * Builds and parses URLs: absolute API and web URLs for the active server, {name} placeholders in
 * path templates filled from a param map, and UTF-8 form encoding of query strings. The builders
 * use HTTP only when the active server is DEV and HTTPS otherwise.
 */
package com.brareno.network.util;

import android.net.Uri;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PPUriUtil {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPUriUtil.class);

    /**
     * The reluctant match captures each {...} pair separately, with group 1 holding the name
     * inside the braces.
     */
    private static final Pattern PATH_VAR_PATTERN = Pattern.compile("\\{(.+?)\\}");

    public static String makeApiUrl(String rawPath) {

        Uri.Builder builderUri = new Uri.Builder();
        PPApiServer apiServer = PPNetwork.getApiServer();

        builderUri.scheme(apiServer == PPApiServer.DEV ? "http" : "https");
        builderUri.encodedAuthority(apiServer.getAddress());
        builderUri.encodedPath(rawPath);

        return builderUri.toString();
    }

    public static String makeWebUrl(String rawPath) {

        Uri.Builder builderUri = new Uri.Builder();
        PPApiServer apiServer = PPNetwork.getApiServer();

        builderUri.scheme(apiServer == PPApiServer.DEV ? "http" : "https");
        builderUri.encodedAuthority(apiServer.getWebAddress());
        builderUri.encodedPath(rawPath);

        return builderUri.toString();
    }

    public static String formatForPath(String url, Map<String, ?> paramMap, boolean removeAfterApply) {

        // With no placeholders the loop never runs and the url is returned unchanged.
        StringBuffer sb = new StringBuffer(url);

        Matcher matcher = PATH_VAR_PATTERN.matcher(sb.toString());
        // Lookups use this copy, so a name removed from paramMap can still fill a later
        // placeholder with the same name.
        Map<String, ?> values = new HashMap<>(paramMap);

        // Each pass rewrites the first remaining placeholder and restarts the matcher on the new
        // text. For example, /u/{id}/i/{no} with id=7 and no=3 becomes /u/7/i/{no}, then /u/7/i/3.
        // Every placeholder needs a non-null value, or toString throws NullPointerException.
        while (matcher.find()) {

            sb = new StringBuffer();

            String paramName = matcher.group(1);
            // quoteReplacement keeps $ and \ in values literal; values are not URL-encoded here.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(values.get(paramName).toString()));
            matcher.appendTail(sb);
            matcher.reset(sb.toString());

            if (removeAfterApply) {
                paramMap.remove(paramName);
            }
        }

        return sb.toString();
    }

    public static String appendUrlParam(Map<String, Object> paramMap) {

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : paramMap.entrySet()) {
            // Null-valued entries are skipped, and keys and values are form-encoded, so {q=a b}
            // gives q=a+b.
            if (e.getValue() != null)
                sb.append(sb.length() > 0 ? "&" : "").append(encodeUrlUtf8(e.getKey())).append("=").append(encodeUrlUtf8(e.getValue().toString()));
        }

        return sb.toString();
    }

    public static Map<String, String> parseUrlParams(String url) {

        Map<String, String> paramMap = new HashMap<String, String>();

        int paramIndex = url.indexOf("?");
        if (paramIndex != -1) {

            // Text after the first '?' is split on '&'; segments without '=' are dropped, and a
            // repeated key keeps its last value.
            String[] param = url.substring(paramIndex + 1).split("&");

            for (String s : param) {

                int idx = s.indexOf("=");

                if (idx != -1)
                    paramMap.put(PPUriUtil.decodeUrlUtf8(s.substring(0, idx)), PPUriUtil.decodeUrlUtf8(s.substring(idx + 1)));
            }
        }

        return paramMap;
    }

    public static String encodeUrlUtf8(String value) {
        try {
            // If UTF-8 is not supported, a warning is logged and the input is returned unencoded.
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.w("URLEncode value : %s", e, value);
        }
        return value;
    }

    public static String decodeUrlUtf8(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.w("URLDecode value : %s", e, value);
        }
        return value;
    }
}
