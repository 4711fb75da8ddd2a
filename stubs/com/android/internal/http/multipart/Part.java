// Stand-in for Android's hidden com.android.internal.http.multipart.Part: one field of a multipart/form-data body.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class Part {

    protected final String mName;

    protected Part(String name) {
        mName = name;
    }

    /** Adds this field to the httpmime builder that writes the body. */
    abstract void addTo(MultipartEntityBuilder builder);
}
