package com.fendabex.adiscope.core.util.queue;

import java.io.File;
import java.io.IOException;

/**
 * A file-backed FIFO of byte records (tape's QueueFile).
 */
public class QueueFile {
    final com.squareup.tape2.QueueFile file;

    private QueueFile(com.squareup.tape2.QueueFile file) {
        this.file = file;
    }

    public static class Builder {
        private final File file;

        public Builder(File file) {
            this.file = file;
        }

        public QueueFile build() throws IOException {
            return new QueueFile(new com.squareup.tape2.QueueFile.Builder(file).build());
        }
    }
}
