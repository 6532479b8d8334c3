package com.brareno.member.request;

import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.model.PPApiServer;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Several requests sent as one: the answer maps each key to its request's value. A request that
 * fails is left out; when all fail, the first failure is thrown.
 */
public class PPRequestComposite extends PPRequest<Map<String, Object>> {
    private final Map<String, PPRequest> mRequests;

    public PPRequestComposite(Map<String, PPRequest> requests) {
        super(HttpScheme.HTTPS, HttpMethod.GET, "composite:" + requests.keySet(), null, false);
        mRequests = requests;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(PPApiServer apiServer) throws Throwable {
        Map<String, Object> results = new HashMap<String, Object>();
        Throwable first = null;
        for (Map.Entry<String, PPRequest> entry : mRequests.entrySet()) {
            try {
                results.put(entry.getKey(), new PPNetworkTask().request(apiServer, entry.getValue()));
            } catch (Throwable e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        if (results.isEmpty() && first != null) {
            throw first;
        }
        return results;
    }
}
