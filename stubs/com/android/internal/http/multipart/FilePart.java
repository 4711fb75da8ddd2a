// Stand-in for Android's hidden com.android.internal.http.multipart.FilePart: a file field (application/octet-stream).
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FilePart extends Part {

    private final ByteArrayPartSource mSource;

    public FilePart(String name, ByteArrayPartSource source) {
        super(name);
        // A null source is not rejected here, unlike Android's FilePart, which throws
        // IllegalArgumentException.
        mSource = source;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addBinaryBody(mName, mSource.mBytes, ContentType.APPLICATION_OCTET_STREAM, mSource.mFileName);
    }
}
