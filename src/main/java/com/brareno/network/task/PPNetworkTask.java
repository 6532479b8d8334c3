/*
 * Runs one request synchronously against a chosen server. It builds the URI, configures the
 * client, writes a body for POST and PUT, connects, reads the body and hands it to the request for
 * parsing. The request is cleared and the connection closed in a finally block, whether parsing
 * succeeds or throws. One PPHttpClient is held per task and reused by every call on it.
 */
package com.brareno.network.task;

import android.net.Uri;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.network.internal.PPHttpClient;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.model.PPApiServer;
import com.brareno.network.request.PPRequest;
import com.brareno.network.util.PPUriUtil;

import java.util.Locale;
import java.util.Map;

public class PPNetworkTask {

    private final static PPLogger logger = PPLoggerFactory.getLogger(PPNetworkTask.class);

    private final PPHttpClient httpClient = new PPHttpClient();

    @SuppressWarnings("unchecked")
    public <Result> Result request(PPApiServer apiServer, PPRequest<Result> request) throws Throwable {

        Result result;
        long startDt = System.currentTimeMillis();

        try {

            logger.d("[Http Request : %d]", startDt);

            // Read once and reused: createUri removes filled path variables from this same map, so
            // only the leftover entries reach the query or form body.
            Map<String, Object> paramMap = request.getParamMap();
            Uri uri = createUri(apiServer, request, paramMap);
            httpClient.create(uri);
            logger.i("Request url : %s", uri.toString());

            httpClient.configure(request.getMethod().name());
            logger.d("Request method : %s", request.getMethod());

            // getHeaders runs twice, here and again for the log, and each run regenerates the date
            // headers, so the logged values can differ from those sent.
            httpClient.setHeader(request.getHeaders());
            logger.d("Request header : %s", request.getHeaders().toString());

            // Parts take precedence: when any part exists, form params are not written even if
            // present.
            if (HttpMethod.POST == request.getMethod() || HttpMethod.PUT == request.getMethod()) {

                if (!request.getPartSet().isEmpty()) {
                    httpClient.writeMultiPart(request.getPartSet());
                    logger.d("Request Post Multipart : %s", request.getPartSet().toString());

                } else if (!paramMap.isEmpty()) {
                    httpClient.writePostParam(paramMap);
                    logger.d("Request Post params : %s", paramMap.toString());
                }
            }

            httpClient.connect();

            logger.d("[Http Response : %d]", startDt);
            logger.d("Response Code : %d", httpClient.getResponseCode());
            logger.d("Response header : %s", httpClient.getResponseHeaders());
            logger.d("Response Message : %s", httpClient.getResponseMessage());

            String responseData = httpClient.readResponse();
            logger.d("Response Data : %s", responseData);

            // Parse errors and envelope failures propagate to the caller after the finally block
            // clears the request and disconnects.
            result = request.handleResponse(responseData);

            logger.d("Request->Response time : %d", System.currentTimeMillis() - startDt);
        } finally {
            request.clear();
            httpClient.disconnect();
        }

        return result;
    }

    private Uri createUri(PPApiServer apiServer, PPRequest<?> request, Map<String, Object> paramMap) throws Throwable {

        Uri.Builder builderUri = new Uri.Builder();

        // scheme - http / https
        String scheme = request.getScheme().name();
        if (apiServer == PPApiServer.DEV || (apiServer == PPApiServer.QA && request.isStaticAt()))
            scheme = HttpScheme.HTTP.name();
        // Enum names are uppercase, while the URI needs a lowercase scheme.
        builderUri.scheme(scheme.toLowerCase(Locale.getDefault()));

        // host
        builderUri.encodedAuthority(request.isStaticAt() ? apiServer.getStaticAddress() : apiServer.getAddress());

        // path
        builderUri.encodedPath(PPUriUtil.formatForPath(request.getUrl(), paramMap, true));

        // query: every method without a body (GET, DELETE)
        if (HttpMethod.POST != request.getMethod() && HttpMethod.PUT != request.getMethod()) {
            // Null values become empty strings, so {page=1, q=null} yields page=1&q= in the map's
            // iteration order.
            for (Map.Entry<String, Object> e : paramMap.entrySet())
                builderUri.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
        }

        return builderUri.build();
    }
}
