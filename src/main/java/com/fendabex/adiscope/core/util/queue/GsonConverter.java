/*
 * Lets an ObjectQueue store entries of one class as UTF-8 JSON, serializing on write and
 * deserializing with the class given at construction.
 */
package com.fendabex.adiscope.core.util.queue;

import com.fendabex.adiscope.core.util.Serializer;
import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores queue entries as UTF-8 JSON.
 */
public class GsonConverter<T> implements ObjectQueue.Converter<T> {
    private final Class<T> type;

    public GsonConverter(Class<T> type) {
        this.type = type;
    }

    @Override
    public T from(byte[] source) throws IOException {
        // The array holds exactly one stored entry, decoded with the same charset toStream wrote
        // it in.
        return Serializer.getInstance().deserialize(new String(source, "UTF-8"), type);
    }

    @Override
    public void toStream(T value, OutputStream sink) throws IOException {
        sink.write(Serializer.getInstance().serialize(value).getBytes("UTF-8"));
    }
}
