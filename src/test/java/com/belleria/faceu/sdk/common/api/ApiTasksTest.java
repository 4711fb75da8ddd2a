/*
 * Runs each API async task (auth, ID card OCR, liveness and faceid) against a stub server started
 * before every test and turns the first callback into one space-separated line, read by its
 * leading callback name and by word position. The helpers start a task, wait for that line and
 * return it. A successful auth supplies the order id that the OCR and liveness requests carry. The
 * last tests check the HTTPS socket protocols and how a failing or unreachable server maps onto
 * ApiErrorCode values.
 */
package com.belleria.faceu.sdk.common.api;

import static com.belleria.faceu.sdk.TestSupport.APP_KEY;
import static com.belleria.faceu.sdk.TestSupport.SECRET;
import static com.belleria.faceu.sdk.TestSupport.await;
import static com.belleria.faceu.sdk.TestSupport.calls;
import static com.belleria.faceu.sdk.TestSupport.cardImage;
import static com.belleria.faceu.sdk.TestSupport.faceImage;
import static com.belleria.faceu.sdk.TestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.stub.ApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import javax.net.ssl.SSLSocket;

/** Each task against the replacement server, through its callback. */
@RunWith(RobolectricTestRunner.class)
public class ApiTasksTest {

    /**
     * Stub server, started fresh in setUp and stopped in tearDown; tests also ask it whether an
     * order exists.
     */
    private ApiServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Runs an auth task with the given secret and returns its first recorded line; on success the
     * order id is the second word, on failure the line starts with notifyAuthFail and the code.
     */
    private String auth(String secret) {
        List<String> calls = calls();
        new SdkAuthAsyncTask(mActivity, 3, APP_KEY, secret, null, "sdk_faceid", "trace", null, "{}",
                recorder(calls, SdkAuthCallback.class)).execute();
        // The task runs asynchronously, so this wait keeps get(0) from reading an empty list.
        await(() -> !calls.isEmpty());
        return calls.get(0);
    }

    private String orderId() {
        return auth(SECRET).split(" ")[1];
    }

    /**
     * A non-null front selects the front side and also sends a face image; otherwise only the back
     * image is set.
     */
    private String ocr(String orderId, String commands, Bitmap front, Bitmap back) {
        IdCardOcrRequest request = new IdCardOcrRequest();
        request.setOrderId(orderId);
        request.setCommands(commands);
        request.setFront(front != null);
        request.setFrontImage(front);
        request.setFaceImage(front == null ? null : faceImage(200));
        request.setBackImage(back);
        List<String> calls = calls();
        new IDCardOcrAsyncTask(mActivity, 3, APP_KEY, SECRET, null, request, recorder(calls, IdCardOcrCallback.class)).execute();
        await(() -> !calls.isEmpty());
        return calls.get(0);
    }

    /**
     * The faceid task and the plain liveness task report through the same LivenessCallback, so
     * callers parse one line format.
     */
    private String liveness(LivenessRequest request, boolean faceid) {
        List<String> calls = calls();
        LivenessCallback callback = recorder(calls, LivenessCallback.class);
        if (faceid) {
            new FaceidAsyncTask(mActivity, 3, APP_KEY, SECRET, null, true, request, callback).execute();
        } else {
            new LivenessAsyncTask(mActivity, 3, APP_KEY, SECRET, null, request, callback).execute();
        }
        await(() -> !calls.isEmpty());
        return calls.get(0);
    }

    /**
     * Every request carries a generated liveness image and is marked as the last step; faceImage
     * may be null when nothing is to be compared.
     */
    private LivenessRequest livenessRequest(String orderId, String commands, Bitmap faceImage) {
        LivenessRequest request = new LivenessRequest();
        request.setOrderId(orderId);
        request.setCommands(commands);
        request.setLivenessImage(faceImage(220));
        request.setFaceImage(faceImage);
        request.setFaceImageType(1);
        request.setLastStep(true);
        return request;
    }

    @Test
    public void sdkAuthGivesAnOrderAndAWrongSecretIsRefused() {
        String order = orderId();
        assertTrue(mServer.getOrder(order) != null);
        // The same app key with a wrong secret is refused with the invalid-signature code.
        assertTrue(auth("wrong").startsWith("notifyAuthFail " + ApiErrorCode.INVALID_SIGNATURE.getCode()));
    }

    @Test
    public void ocrReadsTheServersRecordAndRefusesABlankCard() {
        String order = orderId();
        // The front line must carry the name and ID number from the server's record, and the back
        // line its validity range.
        String front = ocr(order, "id_card_front_detect,id_card_front_ocr", cardImage(60), null);
        assertTrue(front, front.startsWith("notifyRecognizeFrontSuccess " + order) && front.contains("张三") && front.contains("110101199003077774"));
        String back = ocr(order, "id_card_back_detect,id_card_back_ocr", null, cardImage(60));
        assertTrue(back, back.startsWith("notifyRecognizeBackSuccess") && back.contains("2015.01.01-2035.01.01"));

        // A plain grey card-sized bitmap has no card to find and must give the front-recognize
        // error code.
        Bitmap blank = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        String order2 = orderId();
        assertTrue(ocr(order2, "id_card_front_detect,id_card_front_ocr", blank, null)
                .startsWith("notifyRecognizeFrontFail " + order2 + " " + ApiErrorCode.IDCARD_FRONT_RECOGNIZE_ERROR.getCode()));
    }

    @Test
    public void livenessScoresTheFaceAndComparesWhenAFaceImageIsGiven() {
        String order = orderId();
        String[] alone = liveness(livenessRequest(order, "liveness,liveness_detect", null), false).split(" ");
        assertEquals("notifyLivenessSuccess", alone[0]);
        // The third word is the liveness score, expected in the range (0.5, 1].
        double score = Double.parseDouble(alone[2]);
        assertTrue(score > 0.5 && score <= 1);
        String[] compared = liveness(livenessRequest(order, "liveness,liveness_detect,face_compare", faceImage(200)), false).split(" ");
        // With face_compare and a face image, a fourth word holds the comparison score.
        assertTrue(Double.parseDouble(compared[3]) > 0.9);
    }

    @Test
    public void realAuthChecksTheIdentityAgainstTheRecords() {
        String order = orderId();
        LivenessRequest request = livenessRequest(order, "liveness,real_auth", null);
        // The request is reused with only the name changed: the matching name gives 1 in the
        // fourth word, a different name gives 2.
        request.setId_no("110101199003077774");
        request.setName("张三");
        String[] match = liveness(request, true).split(" ");
        assertEquals("1", match[3]);
        request.setName("王五");
        assertEquals("2", liveness(request, true).split(" ")[3]);
    }

    @Test
    public void unknownOrderIsExpired() {
        // An order id the server never issued is reported as expired.
        assertTrue(ocr("no-such-order", "id_card_front_detect,id_card_front_ocr", cardImage(60), null)
                .startsWith("notifyRecognizeFrontFail no-such-order " + ApiErrorCode.EXPIRED_ORDER_ID.getCode()));
    }

    @Test
    public void secureConnectionsOfferOnlyTls12() throws Exception {
        // Takes the socket factory registered for https and checks that a fresh socket enables
        // TLSv1.2 alone.
        SSLSocket socket = (SSLSocket) HttpClientUtil.getNewHttpClient().getConnectionManager().getSchemeRegistry()
                .getScheme("https").getSocketFactory().createSocket();
        assertArrayEquals(new String[]{"TLSv1.2"}, socket.getEnabledProtocols());
    }

    @Test
    public void failingAndUnreachableServersMapToTheirCodes() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // HttpServer sends each request to the longest matching context, so paths under /sdk get a
        // success reply without order_id and all others get a bodiless 500.
        failing.createContext("/sdk", exchange -> { // 成功却没有 order_id
            byte[] reply = "{\"success\":true,\"data\":{}}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        failing.start();
        // The assertions that follow rely on this property to reach the local server instead of
        // the stub.
        System.setProperty("faceu.api.base", "http://127.0.0.1:" + failing.getAddress().getPort());
        // Success without an order_id gives UNKNOWN_ERROR for auth, and both liveness tasks report
        // UNKNOWN_ERROR against this server as well.
        assertTrue(auth(SECRET).startsWith("notifyAuthFail " + ApiErrorCode.UNKNOWN_ERROR.getCode()));
        assertTrue(liveness(livenessRequest("o", "liveness", null), false).startsWith("notifyLivenessFail o " + ApiErrorCode.UNKNOWN_ERROR.getCode()));
        assertTrue(liveness(livenessRequest("o", "liveness", null), true).startsWith("notifyLivenessFail o " + ApiErrorCode.UNKNOWN_ERROR.getCode()));
        // With /sdk removed, auth falls through to the 500 handler, which maps to
        // SERVER_EXCEPTION.
        failing.removeContext("/sdk");
        assertTrue(auth(SECRET).startsWith("notifyAuthFail " + ApiErrorCode.SERVER_EXCEPTION.getCode()));
        failing.stop(0);

        int port;
        // Binding port 0 finds a free port, and closing the socket leaves nothing listening there,
        // so the refused connection must map to NET_ERROR.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("faceu.api.base", "http://127.0.0.1:" + port);
        assertTrue(auth(SECRET).startsWith("notifyAuthFail " + ApiErrorCode.NET_ERROR.getCode()));
    }
}
