// Stand-in for Android's hidden com.android.internal.http.multipart.StringPart: a text field (charset US-ASCII unless given).
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class StringPart extends Part {

    private final String mValue;
    private final String mCharset;

    public StringPart(String name, String value) {
        this(name, value, "US-ASCII");
    }

    public StringPart(String name, String value, String charset) {
        super(name);
        // A null value is not rejected here, unlike Android's StringPart, which throws
        // IllegalArgumentException.
        mValue = value;
        mCharset = charset;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(mName, mValue, ContentType.create("text/plain", mCharset));
    }
}
