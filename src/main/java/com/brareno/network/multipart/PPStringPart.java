/*
 * Provides a text part that encodes its value once in the constructor, so the length and the
 * written bytes always agree.
 */
package com.brareno.network.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A plain text field, sent as UTF-8.
 */
public class PPStringPart extends PPPart {
    private final byte[] mValue;

    public PPStringPart(String name, String value) {
        super(name);
        // A null value is sent as an empty field.
        mValue = (value == null ? "" : value).getBytes(UTF_8);
    }

    @Override
    protected String getContentType() {
        return "text/plain; charset=UTF-8";
    }

    @Override
    protected long dataLength() {
        return mValue.length;
    }

    @Override
    protected void writeData(OutputStream out) throws IOException {
        out.write(mValue);
    }
}
