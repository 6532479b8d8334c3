/* Stand-in for OneStore's IAP library (not served): the raw answer of a request. */
package com.skplanet.dodo;

public class IapResponse {
    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content == null ? 0 : content.length();
    }

    public String getContentToString() {
        return content;
    }
}
