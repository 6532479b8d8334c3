/*
 * Supplies a multipart part whose data is a file on disk. The filename and content type come from
 * the file's name, the length from File.length(), and the bytes are streamed only when writeData
 * runs, so the file must not change between the length being measured and the body being written.
 */
package com.brareno.network.multipart;

import com.brareno.base.util.PPStreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * A file field; the file is read when the body is written.
 */
public class PPFilePart extends PPPart {
    private final File mFile;

    public PPFilePart(String name, File file) {
        super(name);
        mFile = file;
    }

    @Override
    protected String getFileName() {
        return mFile.getName();
    }

    @Override
    protected String getContentType() {
        String type = URLConnection.guessContentTypeFromName(mFile.getName());
        // When the name has no recognised extension, the generic binary type is used.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    protected long dataLength() {
        return mFile.length();
    }

    @Override
    protected void writeData(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(mFile);
        try {
            PPStreamUtil.copy(in, out);
        } finally {
            in.close();
        }
    }
}
