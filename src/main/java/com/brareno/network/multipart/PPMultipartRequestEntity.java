/*
 * Builds a multipart/form-data body from a set of parts, computing its exact length before writing
 * it. getContentLength adds up each part's length plus the closing delimiter, and writeRequest
 * writes the same pieces in the same set order.
 */
package com.brareno.network.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * A multipart/form-data body of the given parts, with its exact length.
 */
public class PPMultipartRequestEntity {
    private final Set<PPPart> mParts;
    /**
     * A fresh random boundary is made for each entity, so two bodies never share one.
     */
    private final String mBoundary = "PPBoundary" + UUID.randomUUID().toString().replace("-", "");

    public PPMultipartRequestEntity(Set<PPPart> parts) {
        mParts = parts;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    public long getContentLength() throws IOException {
        long length = closing().length;
        for (PPPart part : mParts) {
            length += part.length(mBoundary);
        }
        return length;
    }

    public void writeRequest(OutputStream out) throws IOException {
        for (PPPart part : mParts) {
            part.write(out, mBoundary);
        }
        out.write(closing());
        out.flush();
    }

    /**
     * The closing delimiter is the boundary between "--" and "--", followed by CRLF.
     */
    private byte[] closing() {
        return ("--" + mBoundary + "--\r\n").getBytes(PPPart.UTF_8);
    }
}
