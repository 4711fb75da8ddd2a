// Stand-in for Android's hidden com.android.internal.http.multipart.ByteArrayPartSource: file content held in memory.
package com.android.internal.http.multipart;

public class ByteArrayPartSource {

    final String mFileName;
    final byte[] mBytes;

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        mFileName = fileName;
        mBytes = bytes;
    }
}
