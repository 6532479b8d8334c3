/*
 * Defines one multipart part as a header block followed by its data and a trailing CRLF.
 * Subclasses supply the content type, the data length and the data. length() and write() build the
 * header the same way, so the length reported is the number of bytes written.
 */
package com.brareno.network.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * One part of a multipart/form-data body: its headers, then its data.
 */
public abstract class PPPart {
    static final Charset UTF_8 = Charset.forName("UTF-8");

    protected final String mName;

    protected PPPart(String name) {
        mName = name;
    }

    /** The Content-Disposition's filename, or null for a plain field. */
    protected String getFileName() {
        return null;
    }

    protected abstract String getContentType();

    protected abstract long dataLength() throws IOException;

    protected abstract void writeData(OutputStream out) throws IOException;

    /**
     * The header is the boundary line, then Content-Disposition (with filename only for file
     * parts), then Content-Type, then a blank line, all encoded as UTF-8.
     */
    byte[] header(String boundary) {
        StringBuilder builder = new StringBuilder();
        builder.append("--").append(boundary).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append(mName).append('"');
        if (getFileName() != null) {
            builder.append("; filename=\"").append(getFileName()).append('"');
        }
        builder.append("\r\nContent-Type: ").append(getContentType()).append("\r\n\r\n");
        return builder.toString().getBytes(UTF_8);
    }

    long length(String boundary) throws IOException {
        // The 2 counts the CRLF that write() adds after the data: a 100-byte header with 5 data
        // bytes gives 107.
        return header(boundary).length + dataLength() + 2;
    }

    void write(OutputStream out, String boundary) throws IOException {
        out.write(header(boundary));
        writeData(out);
        out.write("\r\n".getBytes(UTF_8));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + mName + (getFileName() != null ? ", file=" + getFileName() : "") + "}";
    }
}
