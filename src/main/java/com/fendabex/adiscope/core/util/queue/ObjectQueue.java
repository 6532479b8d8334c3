package com.fendabex.adiscope.core.util.queue;

import java.io.IOException;
import java.util.List;

/**
 * A FIFO of objects kept in a QueueFile, converted with a GsonConverter (tape's ObjectQueue).
 */
public class ObjectQueue<T> {
    private final com.squareup.tape2.ObjectQueue<T> queue;

    private ObjectQueue(com.squareup.tape2.ObjectQueue<T> queue) {
        this.queue = queue;
    }

    public static <T> ObjectQueue<T> create(QueueFile file, GsonConverter<T> converter) {
        return new ObjectQueue<>(com.squareup.tape2.ObjectQueue.create(file.file, converter));
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void add(T entry) throws IOException {
        queue.add(entry);
    }

    /** Removes the oldest entry. */
    public void remove() throws IOException {
        queue.remove();
    }

    /** Removes the n oldest entries. */
    public void remove(int n) throws IOException {
        queue.remove(n);
    }

    /** The oldest entries, max at most. */
    public List<T> peek(int max) throws IOException {
        return queue.peek(max);
    }

    public List<T> entries() throws IOException {
        return queue.asList();
    }

    public void close() throws IOException {
        queue.close();
    }
}
