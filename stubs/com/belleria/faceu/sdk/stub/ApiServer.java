/*
 * Stand-in for the vendor's HTTP API (/sdk/faceid/3.0/{appKey}/...): a small server on 127.0.0.1 (JDK httpserver)
 * working from the data its starter gives (org.json):
 *   {"accounts":{"appKey":"secret"}, "tokens":{"token":"appKey"}, "order_ttl_seconds":1800,
 *    "cards":[{"name","id_no","gender","race","birth","address","issued_by","valid_date"}...],
 *    "overseas_cards":{"indonesia":[{"idNo","name",... as InternationIDCardInfo}], "vietnam":[...], "philippines":[...]}}
 * Signatures are checked with HmacSHA1Signer (key: the secret, or the token when one is sent), orders are kept and
 * expire, JPEGs are decoded with ImageIO: the face is the bright region of the image; liveness score, similarity
 * (correlation of the face regions) and feature come from it. An order takes the card record picked by the
 * brightness band of its first card image; real auth and identity checks look up id_no (idNo overseas) and name in the records.
 */
package com.belleria.faceu.sdk.stub;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.HmacSHA1Signer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    private static final String PREFIX = "/sdk/faceid/3.0/";
    private static final List<String> APIS = Arrays.asList("sdk_auth", "sdk_close", "sdk_id_card_ocr", "sdk_faceid",
            "sdk_faceid_real_auth", "sdk_liveness", "sdk_overseas_id_card_ocr", "sdk_overseas_liveness", "sdk_overseas_faceid");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)");
    private static final String[] REASONS = {"identity verified", "name does not match the id number", "id number not found"};
    /** 亮度差低于此值: 图片是空白的, 没有卡片或人脸 */
    private static final float MIN_CONTRAST = 40;

    private final HttpServer mServer;
    private final JSONObject mData;
    private final Map<String, JSONObject> mOrders = new ConcurrentHashMap<>();
    private final Map<String, float[]> mCardFaces = new ConcurrentHashMap<>();

    private static final class ApiFail extends Exception {
        final ApiErrorCode mCode;

        ApiFail(ApiErrorCode code) {
            mCode = code;
        }
    }

    private static final class Face {
        float[] mGrid;
        double mScore;
    }

    private ApiServer(int port, JSONObject data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PREFIX, this::handle);
        mServer.start();
    }

    /** Starts on 127.0.0.1:port (0: a free port) with the data described above. */
    public static ApiServer start(int port, JSONObject data) throws IOException {
        return new ApiServer(port, data);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The value for the system property faceu.api.base. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The order as kept: app_key, created, closed, card (record index), modify_info [], track_events []; null if unknown. */
    public JSONObject getOrder(String orderId) {
        return mOrders.get(orderId);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        JSONObject reply = null;
        try {
            reply = respond(ex);
            status = reply == null ? 404 : 200;
        } catch (Exception e) {
            ZQLog.e("ApiServer", e.getMessage(), e);
        }
        byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject respond(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        if (path.length != 2 || !APIS.contains(path[1]) || !"POST".equals(ex.getRequestMethod())) {
            return null;
        }
        JSONObject reply = new JSONObject().put("success", true).put("error_code", "0").put("message", "success");
        try {
            return reply.put("data", serve(path[0], path[1], ex));
        } catch (ApiFail f) {
            return reply.put("success", false).put("error_code", f.mCode.getCode()).put("message", f.mCode.getErrMessage());
        }
    }

    private JSONObject serve(String appKey, String api, HttpExchange ex) throws Exception {
        String secret = mData.getJSONObject("accounts").optString(appKey, null);
        if (secret == null) {
            throw new ApiFail(ApiErrorCode.INVALID_APP_KEY);
        }
        Map<String, String> text = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parse(ex, text, files);
        // 签名覆盖除 signature 外的全部文本字段 (cardType 由 InternationIDCardOcrAsyncTask 发送但不签名)
        JSONObject signed = new JSONObject();
        for (Map.Entry<String, String> e : text.entrySet()) {
            if (!e.getKey().equals("signature") && !e.getKey().equals("cardType")) {
                signed.put(e.getKey(), e.getValue());
            }
        }
        String token = text.get("token");
        JSONObject tokens = mData.optJSONObject("tokens");
        String key = token == null ? secret : tokens != null && appKey.equals(tokens.optString(token, null)) ? token : null;
        if (key == null || !HmacSHA1Signer.signString(HmacSHA1Signer.composeStringToSign(signed, "POST"), key).equals(text.get("signature"))) {
            throw new ApiFail(ApiErrorCode.INVALID_SIGNATURE);
        }
        if (api.equals("sdk_auth")) {
            String orderId = UUID.randomUUID().toString().replace("-", "");
            mOrders.put(orderId, new JSONObject().put("app_key", appKey).put("created", System.currentTimeMillis())
                    .put("closed", false).put("modify_info", new JSONArray()).put("track_events", new JSONArray()));
            return new JSONObject().put("order_id", orderId);
        }
        String orderId = text.get("order_id");
        JSONObject order = orderId == null ? null : mOrders.get(orderId);
        if (order == null || !appKey.equals(order.getString("app_key")) || order.getBoolean("closed")
                || System.currentTimeMillis() - order.getLong("created") > mData.optLong("order_ttl_seconds", 1800) * 1000) {
            throw new ApiFail(ApiErrorCode.EXPIRED_ORDER_ID);
        }
        String cmd = text.containsKey("command") ? text.get("command") : "";
        if (cmd.contains("modify_info")) {
            order.getJSONArray("modify_info").put(text.get("modify_info"));
        }
        if (api.equals("sdk_close")) {
            // The events are stored before the order reads as closed, so a caller that waits for "closed" sees them.
            order.put("track_events", new JSONArray(text.containsKey("track_events") ? text.get("track_events") : "[]")).put("closed", true);
            return new JSONObject();
        }
        if (cmd.contains("id_card")) {
            return ocr(api, cmd, order, orderId, files);
        }
        return api.contains("ocr") ? new JSONObject() : liveness(api, cmd, text, files, orderId);
    }

    private JSONObject ocr(String api, String cmd, JSONObject order, String orderId, Map<String, byte[]> files) throws Exception {
        boolean overseas = api.contains("overseas"), front = overseas || cmd.contains("id_card_front");
        ApiErrorCode err = front ? ApiErrorCode.IDCARD_FRONT_RECOGNIZE_ERROR : ApiErrorCode.IDCARD_BACK_RECOGNIZE_ERROR;
        BufferedImage img = decode(files.get(overseas ? "image" : front ? "front_image" : "back_image"));
        float[] s = img == null ? null : stats(grid(img, 0, 0, img.getWidth(), img.getHeight(), 32));
        JSONArray records = overseas ? overseasRecords(cmd) : mData.optJSONArray("cards");
        if (s == null || s[1] - s[0] < MIN_CONTRAST || records == null || records.length() == 0) {
            throw new ApiFail(err);
        }
        if (!order.has("card")) {
            order.put("card", (int) (s[2] * records.length() / 256));
        }
        Face face = face(decode(files.get(overseas ? "face_image" : "front_face_image")));
        if (face != null) {
            mCardFaces.put(orderId, face.mGrid);
        }
        return cmd.contains("_ocr") ? new JSONObject(records.getJSONObject(order.getInt("card")).toString()) : new JSONObject();
    }

    private JSONObject liveness(String api, String cmd, Map<String, String> text, Map<String, byte[]> files, String orderId) throws Exception {
        Face live = face(decode(files.get("live_image")));
        if (live == null) {
            throw new ApiFail(ApiErrorCode.LIVENESS_IMAGE_NO_FACE);
        }
        JSONObject data = new JSONObject().put("liveness_score", round(live.mScore));
        float[] compare = cmd.contains("face_compare") ? mCardFaces.get(orderId) : null;
        if (files.containsKey("face_image")) {
            Face face = face(decode(files.get("face_image")));
            if (face == null) {
                throw new ApiFail(ApiErrorCode.FACE_COMP_IMAGE_NO_FACE);
            }
            compare = face.mGrid;
        }
        if (compare != null) {
            data.put("similarity", round(corr(live.mGrid, compare)));
        }
        if (cmd.contains("face_feature")) {
            byte[] feature = new byte[live.mGrid.length];
            for (int i = 0; i < feature.length; i++) {
                feature[i] = (byte) live.mGrid[i];
            }
            data.put("live_image_feature", Base64.getEncoder().encodeToString(feature));
        }
        String name = text.get("name");
        JSONObject record = null;
        JSONArray records = api.contains("overseas") ? overseasRecords(cmd) : mData.optJSONArray("cards");
        for (int i = 0; records != null && i < records.length(); i++) {
            if (records.getJSONObject(i).optString(api.contains("overseas") ? "idNo" : "id_no").equals(text.get("id_no"))) {
                record = records.getJSONObject(i);
            }
        }
        if (api.equals("sdk_faceid_real_auth")) {
            // 1 一致, 2 姓名与身份证号不一致, 3 身份证号不存在
            int status = record == null ? 3 : record.optString("name").equals(name) ? 1 : 2;
            float[] card = mCardFaces.get(orderId);
            data.put("verify_status", status).put("reason", REASONS[status - 1]).put("reason_code", status - 1)
                    .put("real_auth_similarity", status == 1 && card != null ? round(corr(live.mGrid, card)) : 0);
        }
        if (cmd.contains("identity_check")) {
            data.put("id_status", record != null).put("name_status", record != null && record.optString("name").equalsIgnoreCase(name));
        }
        return data;
    }

    /** The country's records: the overseas_cards key that prefixes a command (indonesia_id_card_ocr ...). */
    private JSONArray overseasRecords(String cmd) {
        JSONObject all = mData.optJSONObject("overseas_cards");
        for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext(); ) {
            String country = it.next();
            if (cmd.contains(country + "_")) {
                return all.optJSONArray(country);
            }
        }
        return null;
    }

    private static void parse(HttpExchange ex, Map<String, String> text, Map<String, byte[]> files) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        if (!boundary.find()) {
            return;
        }
        // 每段: \r\n头部\r\n\r\n内容\r\n
        for (String part : new String(body.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) {
                continue;
            }
            String head = part.substring(0, h);
            byte[] content = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            Matcher charset = CHARSET.matcher(head);
            if (head.contains("filename=")) {
                files.put(name.group(1), content);
            } else {
                text.put(name.group(1), new String(content, charset.find() ? charset.group(1) : "UTF-8"));
            }
        }
    }

    private static BufferedImage decode(byte[] jpeg) {
        try {
            return jpeg == null ? null : ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            return null;
        }
    }

    /** Mean luminance of n x n cells over the rectangle. */
    private static float[] grid(BufferedImage img, int x0, int y0, int w, int h, int n) {
        float[] g = new float[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int xa = x0 + i * w / n, xb = Math.max(xa + 1, x0 + (i + 1) * w / n);
                int ya = y0 + j * h / n, yb = Math.max(ya + 1, y0 + (j + 1) * h / n);
                float sum = 0;
                for (int y = ya; y < yb; y++) {
                    for (int x = xa; x < xb; x++) {
                        int p = img.getRGB(x, y);
                        sum += 0.299f * (p >> 16 & 255) + 0.587f * (p >> 8 & 255) + 0.114f * (p & 255);
                    }
                }
                g[j * n + i] = sum / ((xb - xa) * (yb - ya));
            }
        }
        return g;
    }

    /** {min, max, mean} */
    private static float[] stats(float[] g) {
        float min = 255, max = 0, sum = 0;
        for (float v : g) {
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += v;
        }
        return new float[]{min, max, sum / g.length};
    }

    /** The face is the box of the bright cells; the score is its brightness contrast; null when the image is blank. */
    private static Face face(BufferedImage img) {
        if (img == null) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight(), n = 32;
        float[] g = grid(img, 0, 0, w, h, n), s = stats(g);
        if (s[1] - s[0] < MIN_CONTRAST) {
            return null;
        }
        float threshold = (s[0] + s[1]) / 2, bright = 0, dark = 0;
        int count = 0, x0 = n, y0 = n, x1 = 0, y1 = 0;
        for (int i = 0; i < g.length; i++) {
            if (g[i] >= threshold) {
                bright += g[i];
                count++;
                x0 = Math.min(x0, i % n);
                y0 = Math.min(y0, i / n);
                x1 = Math.max(x1, i % n + 1);
                y1 = Math.max(y1, i / n + 1);
            } else {
                dark += g[i];
            }
        }
        Face face = new Face();
        face.mScore = (bright / count - dark / (g.length - count)) / 255;
        face.mGrid = grid(img, x0 * w / n, y0 * h / n, Math.max(1, x1 * w / n - x0 * w / n), Math.max(1, y1 * h / n - y0 * h / n), 16);
        return face;
    }

    /** Pearson correlation of two face grids, below 0 counted as 0. */
    private static double corr(float[] a, float[] b) {
        double ma = stats(a)[2], mb = stats(b)[2], ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return aa == 0 || bb == 0 ? 0 : Math.max(0, ab / Math.sqrt(aa * bb));
    }

    private static double round(double v) {
        return Math.round(v * 10000) / 10000.0;
    }
}
