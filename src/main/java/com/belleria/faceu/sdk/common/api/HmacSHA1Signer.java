/*
 * Signs a request by building a canonical string from its JSON fields and an HTTP method, then
 * taking HMAC-SHA1 of it with the secret. Callers run composeStringToSign first and pass its
 * result to signString; the server must build the same string to match.
 */
package com.belleria.faceu.sdk.common.api;

import android.util.Base64;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名：把请求的 JSON 字段按名字排序拼成待签字符串，再用密钥做 HMAC-SHA1，输出 Base64 (ASCII)。
 * The server checks the same string with the same key.
 */
public class HmacSHA1Signer {

    private static final String ALGORITHM = "HmacSHA1";
    private static final String ENCODING = "UTF-8";

    /**
     * METHOD&%2F&percentEncode(k1=v1&k2=v2...), the keys in ascending order.
     */
    public static String composeStringToSign(JSONObject params, String method) throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        // Natural String order compares UTF-16 code units, so "B" sorts before "a".
        Collections.sort(keys);
        StringBuilder query = new StringBuilder();
        for (String key : keys) {
            query.append('&').append(percentEncode(key)).append('=').append(percentEncode(params.opt(key) == null ? "" : String.valueOf(params.opt(key))));
        }
        // Key and value pairs are encoded once here and again as a whole: method "POST" with
        // {b:"2", a:"x y"} gives "POST&%2F&a%3Dx%2520y%26b%3D2".
        return method + "&" + percentEncode("/") + "&" + percentEncode(query.length() > 0 ? query.substring(1) : "");
    }

    public static String signString(String stringToSign, String secret) throws UnsupportedEncodingException {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(ENCODING), ALGORITHM));
            byte[] signData = mac.doFinal(stringToSign.getBytes(ENCODING));
            // NO_WRAP keeps the signature on one line with no trailing newline.
            return Base64.encodeToString(signData, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Checked crypto failures are rethrown unchecked, so callers only declare the encoding
            // exception.
            throw new IllegalArgumentException(e.toString());
        }
    }

    private static String percentEncode(String value) throws UnsupportedEncodingException {
        // Turns URLEncoder's form encoding into RFC 3986 style: "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(value, ENCODING).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
