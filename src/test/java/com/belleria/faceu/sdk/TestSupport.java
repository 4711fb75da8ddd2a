/*
 * Test helpers around a local ApiServer whose data describes one account, a token and sample
 * cards. startServer publishes its address through a system property. await, performActions and
 * playUser all work the same way: they advance Robolectric's main looper in short real-time steps
 * until a condition holds or a wall-clock deadline passes, then assert. Synthetic bitmaps and NV21
 * frames stand in for faces and cards, with cardFrame reusing faceFrame's face as a portrait.
 * Reflection through field reads the screens' and scanners' private state to decide what to feed
 * next.
 */
package com.belleria.faceu.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;

import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.internation.InternationalBasePhotoScanner;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationCardInfoActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationFaceLivenessActivity;
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationOCRActivity;
import com.belleria.faceu.sdk.common.internation.dialog.InternationGuideDialog;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.common.scanner.CardScanner;
import com.belleria.faceu.sdk.common.scanner.FaceScanner;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;
import com.belleria.faceu.sdk.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared by the tests: the replacement server on its data, waiting for callbacks, recorders, images. */
public final class TestSupport {

    /**
     * The account key and secret match serverData's "accounts" entry, and the token "token" maps
     * to this key.
     */
    public static final String APP_KEY = "app";
    public static final String SECRET = "secret";

    private TestSupport() {
    }

    /** One account, two resident cards (picked by the card image's brightness), one card per country. */
    public static JSONObject serverData() throws Exception {
        return new JSONObject()
                .put("accounts", new JSONObject().put(APP_KEY, SECRET))
                .put("tokens", new JSONObject().put("token", APP_KEY))
                .put("cards", new JSONArray()
                        .put(card("张三", "110101199003077774", "男", "汉", "1990-03-07", "北京市东城区1号", "北京市公安局东城分局", "2015.01.01-2035.01.01"))
                        .put(card("李四", "440301198811112227", "女", "汉", "1988-11-11", "深圳市福田区2号", "深圳市公安局福田分局", "2016.02.02-2036.02.02")))
                .put("overseas_cards", new JSONObject()
                        .put("indonesia", new JSONArray().put(new JSONObject().put("idNo", "3171234567890001").put("name", "BUDI SANTOSO").put("religion", "ISLAM")))
                        .put("vietnam", new JSONArray().put(new JSONObject().put("idNo", "079123456789").put("name", "NGUYEN VAN A")))
                        .put("philippines", new JSONArray().put(new JSONObject().put("idNumber", "0111-2222333-4").put("name", "JUAN DELA CRUZ").put("birthday", "1985-05-05"))));
    }

    /**
     * Values are positional in the order of keys, so fewer than eight values throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject card(String... v) throws Exception {
        String[] keys = {"name", "id_no", "gender", "race", "birth", "address", "issued_by", "valid_date"};
        JSONObject card = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            card.put(keys[i], v[i]);
        }
        return card;
    }

    /** Starts the server on a free port and points the tasks at it. */
    public static ApiServer startServer() throws Exception {
        return startServer(serverData());
    }

    /** The same on the given data (the server reads it on every call, so a test may change it). */
    public static ApiServer startServer(JSONObject data) throws Exception {
        // Port 0 lets the server pick a free port. Its base URL is published before any task runs
        // so the tasks call this server.
        ApiServer server = ApiServer.start(0, data);
        System.setProperty("faceu.api.base", server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    public static void await(BooleanSupplier done) {
        // This is a 20 s wall-clock deadline, not looper time. Each pass runs queued main-looper
        // work, then sleeps 10 ms so background threads can post.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A callback of the given interfaces that records "method arg0 arg1 ..." for each call. */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(List<String> calls, Class<?>... types) {
        // Returns null for every interface call, so the recorded interfaces' methods must return
        // void or an object type.
        return (T) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), types, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object's own methods are answered without being recorded: equals is identity,
                // hashCode is 0 and toString is "recorder".
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                // Arguments are appended in order, separated by spaces. For example,
                // onSuccess("ok", 3) records "onSuccess ok 3", and NewIDCardInFo arguments are
                // written as their JSON.
                call.append(' ').append(arg instanceof NewIDCardInFo ? ((NewIDCardInFo) arg).toJSONObject() : arg);
            }
            calls.add(call.toString());
            return null;
        });
    }

    public static List<String> calls() {
        // The list is copy-on-write, so recorders called on background threads can be read safely
        // by the test thread.
        return new CopyOnWriteArrayList<>();
    }

    public static String last(List<String> calls) {
        // Returns "" when nothing was recorded, so assertions on it never throw.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }

    /** A bright oval (the face) of the given grey level on a dark ground. */
    public static Bitmap faceImage(int grey) {
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(20, 20, 20));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(grey, grey, grey));
        // The oval spans x 60 to 180 and y 60 to 240 on a 240 x 320 bitmap, matching faceFrame's
        // 120 x 180 face. The eyes are drawn at a third of the grey, so faceImage(200) gives eyes
        // of 66, as in faceFrame.
        canvas.drawOval(60, 60, 180, 240, paint);
        paint.setColor(Color.rgb(grey / 3, grey / 3, grey / 3));
        canvas.drawRect(95, 120, 110, 130, paint);
        canvas.drawRect(130, 120, 145, 130, paint);
        return bitmap;
    }

    /** A card of the given grey level with a dark text band; its brightness picks the server's record. */
    public static Bitmap cardImage(int grey) {
        Bitmap bitmap = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(grey, grey, grey));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The black band is drawn at a fixed place on the 428 x 270 card. The rest of the card
        // keeps the given grey that the server uses to pick a record.
        canvas.drawRect(20, 40, 250, 70, paint);
        return bitmap;
    }

    /** The device stand-in: a back (id 0) and a front (id 1) camera, and CAMERA granted. */
    public static void addCameras() {
        // The camera id equals its facing, so id 0 is the back camera and id 1 the front camera.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Creates and resumes the activity that the last startActivity asked for (Robolectric only records it). */
    public static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        // Waits up to await's deadline for a recorded start. getNextStartedActivity then removes
        // it, and setup runs create, start and resume.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        // The class chain is searched upward, so a field declared in a subclass hides one of the
        // same name further up. A missing field fails the test.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // 父类中再找
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** NV21 frame: dark ground and a face like faceImage's (bright oval with two dark eyes, 120 x 180) centred at (cx, cy). */
    public static byte[] faceFrame(int width, int height, int cx, int cy) {
        // The Y plane is filled with 20 and the chroma with 128, which is neutral grey. The oval's
        // top-left is (cx - 60, cy - 90), so the whole 120 x 180 face must lie inside the frame.
        byte[] f = new byte[width * height * 3 / 2];
        Arrays.fill(f, 0, width * height, (byte) 20);
        Arrays.fill(f, width * height, f.length, (byte) 128);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 120; x++) {
                // The offsets are normalised to the range -1 to 1, so the test below keeps the
                // ellipse inscribed in the 120 x 180 box.
                float dx = (x - 60) / 60f, dy = (y - 90) / 90f;
                // The eyes are rows 60 to 69 and columns 35 to 49 and 70 to 84, drawn at luma 66
                // against the face's 200.
                boolean eye = y >= 60 && y < 70 && (x >= 35 && x < 50 || x >= 70 && x < 85);
                if (dx * dx + dy * dy <= 1) {
                    f[(cy - 90 + y) * width + cx - 60 + x] = (byte) (eye ? 66 : 200);
                }
            }
        }
        return f;
    }

    /** cardFrame's card with a dark text band on its left; a back has no portrait. */
    public static byte[] cardFrame(int width, int height, boolean front) {
        byte[] f = cardFrame(width, height);
        // This repeats cardFrame(width, height)'s card geometry. For 640 x 480 the values are w
        // 320, h 200, l 160 and t 140, so the band is a 128 x 20 box at (192, 180) with luma 40.
        int w = width / 2, h = w * 5 / 8, l = (width - w) / 2, t = (height - h) / 2;
        box(f, width, l + w / 10, t + h / 5, w * 2 / 5, h / 10, 40);
        if (!front) {
            // A back is the front with its right half (x 320 to 479 for 640 x 480) painted
            // card-bright, which hides the portrait.
            box(f, width, l + w / 2, t, w / 2, h, 230);
        }
        return f;
    }

    /** The URLs loaded into the page from now on, as ShadowWebView's page-load callbacks report them (on the main looper). */
    public static List<String> loadedUrls(WebView page) {
        List<String> urls = calls();
        // This makes the shadow report page-load callbacks to the client. The client set below
        // replaces any client the page had, so only this recording client sees later loads.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                urls.add(url);
            }
        });
        return urls;
    }

    /**
     * There is no clipping, so the box must lie inside the frame.
     */
    private static void box(byte[] f, int width, int l, int t, int w, int h, int luma) {
        for (int y = t; y < t + h; y++) {
            Arrays.fill(f, y * width + l, y * width + l + w, (byte) luma);
        }
    }

    /**
     * Plays the user before a liveness screen (its field mFaceScanner) until done holds: frames go through
     * ShadowCamera to the scanner's PreviewCallback; the face stays centred until the scanner judges an action,
     * then turns as a left (2) or right (3) action asks, or the other way when wrong. Each frame is 200 ms of looper time.
     */
    public static void performActions(Activity screen, boolean wrong, BooleanSupplier done) throws InterruptedException {
        // This is a 60 s wall-clock deadline. The scanner and its camera are read again on every
        // pass, because they may appear or change later.
        long end = System.currentTimeMillis() + 60000;
        byte[][] frames = null;
        int judged = 0, lastType = 0;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            FaceScanner scanner = field(screen, "mFaceScanner");
            Camera camera = scanner == null ? null : (Camera) field(scanner, "mCamera");
            if (camera != null) {
                int w = FaceScanner.mPreviewWidth, h = FaceScanner.mPreviewHeight, type = scanner.getType();
                if (frames == null) {
                    // The three frames are the face 60 px left of centre, the face centred and the
                    // face 60 px right of centre, built once at the scanner's preview size.
                    frames = new byte[][]{faceFrame(w, h, w / 2 - 60, h / 2), faceFrame(w, h, w / 2, h / 2), faceFrame(w, h, w / 2 + 60, h / 2)};
                }
                // 正脸图存好后才做动作
                boolean judging = (boolean) field(scanner, "hasFirstImage") && field(scanner, "saveFaceBitmap") != null;
                // Counts consecutive frames in which the scanner is judging the same action type.
                // A type change or a pause in judging resets the count to 0.
                judged = judging && type == lastType ? judged + 1 : 0;
                lastType = type;
                // After two frames of the same judged action, type 2 shows frame 0 and type 3
                // frame 2, the other way round when wrong. Trace: type 2 with wrong false gives
                // true != false, so frame 0, while type 3 gives false != false, so frame 2. Any
                // other case stays centred.
                int frame = judged > 1 && (type == 2 || type == 3) ? ((type == 2) != wrong ? 0 : 2) : 1;
                shadowOf(camera).invokePreviewCallback(frames[frame]);
                long taken = System.currentTimeMillis() + 500;
                // Waits up to 500 ms for the scanner's worker to catch up with the frames fed, so
                // the next frame is not sent before this one is handled.
                while ((int) field(scanner, "threadIndex") < (int) field(scanner, "frameIndex") && System.currentTimeMillis() < taken) {
                    Thread.sleep(2);
                }
            }
            Thread.sleep(10);
            // Each pass advances the main looper by 200 ms, so timed steps in the scanner move
            // forward by that much per frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Plays the user through the SDK's screens until done holds: creates each screen the last one started (edit sees
     * it first), agrees to guide dialogs, holds before a card screen the side it waits for (an international one: the
     * card, then the shutter), confirms the card info page, taps start on a liveness screen and performs its actions;
     * destroys the screens that finished.
     */
    public static void playUser(Consumer<Activity> edit, BooleanSupplier done) throws Exception {
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        // This is a 240 s wall-clock deadline. The finished-screen cleanup runs before the done
        // check, so screens that end the flow are still destroyed.
        long end = System.currentTimeMillis() + 240000;
        while (true) {
            // The loop runs over a copy because finished screens are removed from the list inside
            // it.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screens.remove(screen);
                    screen.pause().stop().destroy();
                }
            }
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            // Only one started screen is taken per pass, and taking it removes it from
            // Robolectric's queue.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                Activity a = screen.get();
                screens.add(screen);
                // edit runs after the screen is resumed and before any simulated input, so a test
                // can change the screen before the user acts.
                edit.accept(a);
                if (a instanceof ZQCardInfoActivity || a instanceof ZQInternationCardInfoActivity) {
                    a.findViewById(R.id.tv_sure).performClick();
                } else if (a instanceof ZQInternationOCRActivity) {
                    // Lets 500 ms of posted work run, so a guide dialog has time to appear before
                    // it is answered.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    agreeToGuide();
                    // 卡片放到镜头前，按快门（PictureCamera 把这一帧拍成照片）
                    shadowOf((Camera) field(field(a, "mPhotoScanner"), "mCamera")).invokePreviewCallback(
                            cardFrame(InternationalBasePhotoScanner.mPreviewWidth, InternationalBasePhotoScanner.mPreviewHeight));
                    // The frame was fed just before the shutter, so PictureCamera turns that card
                    // frame into the photo.
                    a.findViewById(R.id.iv_takephoto).performClick();
                } else if (a instanceof ZQFaceLivenessActivity || a instanceof ZQInternationFaceLivenessActivity) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    agreeToGuide();
                    // Start is tapped only when the protocol layout is shown. Otherwise the screen
                    // is left to start by itself.
                    if (((View) field(a, "mLlProtocal")).getVisibility() == View.VISIBLE) {
                        a.findViewById(R.id.tv_start_face).performClick();
                    }
                    // This blocks the loop until the screen finishes or done holds.
                    performActions(a, false, () -> a.isFinishing() || done.getAsBoolean());
                }
            }
            // Checked on every pass, because a guide dialog can appear after the screen was set
            // up.
            agreeToGuide();
            for (ActivityController<? extends Activity> screen : screens) {
                Activity a = screen.get();
                // A ZQOcrActivity is fed a frame only while it is not finishing and not busy. The
                // side follows mBack: a front while mBack is false, a back while it is true.
                Object scanner = a instanceof ZQOcrActivity && !a.isFinishing() && !(boolean) field(a, "mBusy") ? field(a, "mScanner") : null;
                if (scanner != null && field(scanner, "mCamera") != null) {
                    shadowOf((Camera) field(scanner, "mCamera")).invokePreviewCallback(
                            cardFrame(CardScanner.mPreviewWidth, CardScanner.mPreviewHeight, !(boolean) field(a, "mBack")));
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void agreeToGuide() {
        // Only the most recently created dialog is looked at, and it is answered only if it is a
        // guide dialog still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog instanceof GuideDialog || dialog instanceof InternationGuideDialog) && dialog.isShowing()) {
            dialog.findViewById(R.id.tv_sure).performClick();
        }
    }

    /** NV21 frame: dark ground and a bright card (half the frame wide, 8:5) with a portrait in its right part: faceFrame's face on grey. */
    public static byte[] cardFrame(int width, int height) {
        // For 640 x 480 the values are cw 320, ch 200, l 160 and t 140, and the face is centred at
        // (416, 240), four fifths across the card.
        int cw = width / 2, ch = cw * 5 / 8, l = (width - cw) / 2, t = (height - ch) / 2;
        byte[] f = faceFrame(width, height, l + cw * 4 / 5, height / 2);
        for (int y = t; y < t + ch; y++) {
            for (int x = l; x < l + cw; x++) {
                // The portrait window spans 20 px wider than seven to nine tenths of the card. For
                // 640 x 480 that is x 364 to 467 and y 160 to 319.
                boolean portrait = x >= l + cw * 7 / 10 - 20 && x < l + cw * 9 / 10 + 20 && y >= t + ch / 10 && y < t + ch * 9 / 10;
                // Outside the window the card is 230. Inside it, dark ground (20) becomes grey 60
                // and the face's pixels are kept.
                f[y * width + x] = (byte) (!portrait ? 230 : f[y * width + x] == 20 ? 60 : f[y * width + x]);
            }
        }
        return f;
    }

    /** The frame's luma as a JPEG, the picture a camera takes of it. */
    public static byte[] jpeg(byte[] nv21, int width, int height) {
        // Only the first width * height bytes, the luma plane, are read, and & 0xff makes each
        // byte unsigned. For example, byte -56 becomes 200.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(nv21[i] & 0xff, nv21[i] & 0xff, nv21[i] & 0xff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame is encoded as a JPEG at quality 90.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
