// Stand-in for Android's hidden com.android.internal.http.multipart.MultipartEntity: a multipart/form-data
// request body; httpmime's MultipartEntityBuilder writes it.
package com.android.internal.http.multipart;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartEntity implements HttpEntity {

    private final HttpEntity mEntity;

    public MultipartEntity(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // A null parts array fails here with NullPointerException, unlike Android's
        // MultipartEntity, which throws IllegalArgumentException.
        for (Part part : parts) {
            part.addTo(builder);
        }
        mEntity = builder.build();
    }

    @Override
    public boolean isRepeatable() {
        return mEntity.isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return mEntity.isChunked();
    }

    @Override
    public long getContentLength() {
        return mEntity.getContentLength();
    }

    @Override
    public Header getContentType() {
        return mEntity.getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return mEntity.getContentEncoding();
    }

    @Override
    public InputStream getContent() throws IOException {
        return mEntity.getContent();
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        mEntity.writeTo(outStream);
    }

    @Override
    public boolean isStreaming() {
        return mEntity.isStreaming();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        mEntity.consumeContent();
    }
}
