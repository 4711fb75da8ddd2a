/*
 * Runs a front-camera liveness check. Preview frames arrive in onPreview, and a detection thread
 * feeds the newest one to FaceLiveness while the user performs a randomly drawn sequence of
 * actions (Pose objects) one at a time. Two helper threads turn handed-over frames into cropped
 * face bitmaps: first a sharpest front-face image, which must exist before any action is judged,
 * and optionally one image per action. Threads share plain fields and pairs of request and
 * consumed counters; only the latest preview frame is guarded by a lock. A Handler serializes
 * advancing to the next action, restarting after an error, timeout or lost face, and reporting to
 * FaceScannerCallBack; start needs at least one action in the list.
 */
package com.belleria.faceu.sdk.common.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.belleria.faceu.sdk.common.FaceLiveness;
import com.belleria.faceu.sdk.common.ImageUtil;
import com.belleria.faceu.sdk.common.NativeException;
import com.belleria.faceu.sdk.common.ZQBitmap;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.model.FaceInfo;
import com.belleria.faceu.sdk.common.model.LivenessParam;
import com.belleria.faceu.sdk.common.model.Pose;
import com.belleria.faceu.sdk.common.model.PoseUtil;
import com.belleria.faceu.sdk.common.tool.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

public class FaceScanner extends BaseScanner implements Runnable {
    private static final String TAG = "FaceScanner";

    /**
     * -1表示全部动作成功  -2表示动作成功，进行下一个动作
     */
    public final static int RESTART = 98;
    /**
     * These codes double as getType results, and RESTART and ACTION_ERROR also as Handler message
     * codes, so they must stay distinct from TYPE_CHANGE, DETECT_SUCCESS and ADD_TYPE_INDEX for
     * the switch and for callers reading getType.
     */
    public static final int ACTION_TIME_OUT = 94;
    public static final int ACTION_ERROR = 97;
    public static final int ACTION_ALL_SUCCESS = -1;
    public static final int ACTION_SUCCESS = -2;

    /**
     * Base sharpness threshold for face crops; the constructor lowers it by 1.0 on API level 21
     * and below, so the check uses 8.0 there and 9.0 elsewhere.
     */
    public static final float MIN_FOCUS_SCORE = 9.0f;

    /**
     * Milliseconds allowed for one action, counted from actionStartTime; going past it sets
     * isActionTimeout and restarts the run.
     */
    private static final long TIME_OUT = 10000;

    /**
     * Handler message codes that only this class sends.
     */
    private static final int TYPE_CHANGE = 95;
    private static final int DETECT_SUCCESS = 96;
    private static final int ADD_TYPE_INDEX = 99;
    final int MAX_ACTION_NUM = 3;

    private FaceScannerCallBack faceScannerCallBack;

    /**
     * 是否正在运行
     */
    private boolean isRunning = true;


    /**
     * Start of the current action's time window; reset by start and whenever a pose turns
     * successful, and also read by the front-face thread's 5-second flush rule.
     */
    private long actionStartTime = 0;

    /**
     * Set by start; until then getType reports -99 and no action is judged.
     */
    private boolean isStart = false;

    /**
     * Latest preview frame, written by onPreview and copied out by the detection thread, both
     * under lockObject; it is sized once from the first frame, so later frames are expected to
     * have that length.
     */
    private byte[] data;

    /**
     * True from restart until doRestart finishes; meanwhile further restarts, index advances and
     * action judging are blocked.
     */
    private boolean isRestarting = false;

    /**
     * Time of the last processed frame, used for the rolling processing-interval average.
     */
    private long timeBefore;

    private long cameraTimeBefore;


    /**
     * Set when a face loss triggers a restart and cleared only when a face is seen again, so one
     * continuous loss restarts the run once.
     */
    private boolean isLoseFace = false;


    /**
     * Both flags are set just before restart and cleared in doRestart; getType checks them before
     * isRestarting, so the UI sees the cause rather than a plain RESTART.
     */
    private boolean isErrorAction = false;
    private boolean isActionTimeout = false;


    /**
     * Set by the front-face thread once a sharp face image is kept; actions are judged only
     * afterwards, and restart clears it so every run captures a new one.
     */
    private boolean hasFirstImage = false;

    /**
     * Copy of the sharpest front face, handed to postImage once every action is done.
     */
    private Bitmap saveFaceBitmap;
    private final Context mContext;

    /**
     * 不同动作的脸部保存图片
     */
    HashMap<Integer, Bitmap> actionFaceBitmapList = new LinkedHashMap<>();

    /**
     * 保存第一张人脸图
     */
    private byte[] saveFrontFaceImageBuffer;
    FaceLiveness faceLiveness;
    LivenessParam livenessParam;
    /**
     * Sharpness of the last kept front-face image, shown in the per-frame description.
     */
    private float nowScore = 0;

    /**
     * Position in poses of the action being checked; advanced only by the ADD_TYPE_INDEX message
     * and reset by doRestart.
     */
    private int typeIndex = 0;
    private final int[] allAction = {LivenessOperation.ACTION_BLINK, LivenessOperation.ACTION_FACE_TO_LEFT, LivenessOperation.ACTION_FACE_TO_RIGHT, LivenessOperation.ACTION_SWING_HEAD, LivenessOperation.ACTION_SMILE};

    Random random;
    /**
     * Start value far from the status codes, so the first checkType call counts as a change and
     * reaches the UI.
     */
    private int nowType = -1000000;
    /**
     * Action index whose image was last requested; starting at -1 lets index 0 request one, and it
     * is also the key under which the action thread stores the image.
     */
    private int lastSaveTypeIndex = -1;
    private float MIN_FOCUS_SCORE_OFFSET = 0f;
    String mFaceDir;
    private FaceInfo faceInfo;
    private String timeString = "";
    /**
     * Cleared once bitmaps are posted to the callback or already recycled, so onReleaseCamera
     * recycles them at most once and not after handing them off.
     */
    boolean needRecycleBitmap = true;
    private int videoIndex = 1;

    /**
     * Action sequence for the current run, rebuilt by start and emptied by restart.
     */
    private ArrayList<Pose> poses = new ArrayList<>();

    /**
     * The Context is later cast to Activity for runOnUiThread, so it must be an Activity; a null
     * LivenessParam falls back to the default.
     */
    public FaceScanner(Context context, int orientation, LivenessParam livenessParam) {
        super(context, orientation);
        this.mContext = context;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            MIN_FOCUS_SCORE_OFFSET = -1.0f;
        }
        faceLiveness = new FaceLiveness();
        this.livenessParam = livenessParam;

        if (this.livenessParam == null) {
            this.livenessParam = LivenessParam.getDefaultLivenessParam();
        }
        random = new Random();
        mFaceDir = Environment.getExternalStorageDirectory().toString() + "/ZQFace";
        FileUtil.makeDir(mFaceDir);
    }


    /**
     * Loads the liveness module with faceChangeListener, then starts the detection and front-face
     * threads, plus the action-image thread only when saveActionImage is set; all of them loop
     * until onReleaseCamera clears isRunning. Both timestamps start here so the first intervals
     * count from init.
     */
    @Override
    protected void onInitCamera(int frameSize) {
        faceLiveness.initModule(context, faceChangeListener);
        isRunning = true;
        timeBefore = cameraTimeBefore = System.currentTimeMillis();
        Thread t = new Thread(this);
        t.setName("DetectFaceLivenessThread");
        t.start();

        Thread t2 = new Thread(saveFrontFaceImageRunnable);
        t2.setName("saveFrontFaceImageThread");
        t2.start();

        if (livenessParam.isSaveActionImage()) {
            Thread t3 = new Thread(saveActionFaceThreadRunnable);
            t3.setName("saveActionFaceThread");
            t3.start();
        }
    }

    /**
     * Draws getActionNum distinct actions from the specified list.
     */
    protected void generateActionList() {
        ZQLog.d(TAG, livenessParam.toString());
        randomTypeByMachine(livenessParam.getActionNum());
    }

    /**
     * The timestamp string is set only once here; restart sets a fresh one before doRestart calls
     * start. The first pose's type is passed to FaceLiveness before isStart is set, so the
     * detection thread has a type before judging begins.
     */
    public void start() {
        ZQLog.i(TAG, "facescanner start: ====================");
        if ("".equals(timeString)) {
            timeString = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(System.currentTimeMillis());
        }

        generateActionList();
        actionStartTime = System.currentTimeMillis();
        faceLiveness.setType(poses.get(0).getType());
        isStart = true;
    }

    /**
     * frameIndex counts preview frames, threadIndex is the frame count the detection thread last
     * consumed, and sendMessageFrame is the threadIndex at the last DETECT_SUCCESS.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private int sendMessageFrame = 0;


    /**
     * Does nothing when no run exists, the last action already succeeded, or a restart is pending.
     * Otherwise it schedules RESTART 2 seconds out, dropping any earlier one so only one fires,
     * empties poses and clears hasFirstImage so the new run needs a fresh front face. The UI
     * update is posted because restart is called from background threads.
     */
    private void restart() {
        if (poses == null || poses.size() == 0 || poses.get(poses.size() - 1).isSuccess()) {
            return;
        }
        if (isRestarting) {
            return;
        }
        if (handler != null) {
            handler.removeMessages(RESTART);
            handler.sendEmptyMessageDelayed(RESTART, 2 * 1000);
        }
        isRestarting = true;
        poses.clear();
        hasFirstImage = false;
        timeString = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(System.currentTimeMillis());

        nowScore = 0;

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkType(getType());
            }
        });
    }

    /**
     * Runs on the handler's thread; start rebuilds poses before isRestarting is cleared, so code
     * gated on isRestarting does not meet an empty list.
     */
    private void doRestart() {
        typeIndex = 0;
        // The failed run's action images are dropped, so each action saves its image anew.
        lastSaveTypeIndex = -1;
        actionFaceBitmapList.clear();
        videoIndex = 1;
        start();
        isRestarting = false;
        isErrorAction = false;
        isActionTimeout = false;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkType(getType());
            }
        });
    }

    /**
     * Sends TYPE_CHANGE only when the type differs from the last one sent and a callback is set,
     * so the per-frame calls cost little.
     */
    private void checkType(int type) {
        if (type != nowType) {
            nowType = type;
            if (faceScannerCallBack != null && handler != null) {
                handler.sendEmptyMessage(TYPE_CHANGE);
            }
        }
    }

    /**
     * 获取当前动作类型
     */
    public int getType() {
        // Checks run in priority order: not started, action error, timeout, restarting, no poses,
        // then the current pose. With three poses, once pose 1 succeeds and before ADD_TYPE_INDEX
        // fires this returns ACTION_SUCCESS (-2); once pose 2 succeeds it returns
        // ACTION_ALL_SUCCESS (-1).
        if (!isStart) {
            return -99;
        }

        if (isErrorAction) {
            return ACTION_ERROR;
        }

        if (isActionTimeout) {
            return ACTION_TIME_OUT;
        }

        if (isRestarting) {
            return RESTART;
        }

        if (poses == null || poses.size() == 0) {
            return -99;
        }

        if (typeIndex >= poses.size()) {
            return ACTION_ALL_SUCCESS;
        }

        if (poses.get(typeIndex).isSuccess()) {
            if (typeIndex == poses.size() - 1) {
                return ACTION_ALL_SUCCESS;
            }
            return ACTION_SUCCESS;
        } else {
            return poses.get(typeIndex).getType();
        }
    }

    /**
     * 随机type指定数量
     */
    private void randomTypeByMachine(int num) {
        // Draws without replacement, each pick removing its candidate, so the actions are
        // distinct. Example: candidates [A, B, C], num 2; nextInt(3)=2 takes C, then nextInt(2)
        // chooses from [A, B]. num must not exceed the candidate count, because nextInt(0) throws
        // IllegalArgumentException, and num 0 leaves poses empty, which start cannot handle.
        int[] type = new int[num];
        ArrayList candidates = new ArrayList<>();
        candidates.clear();
        for (Integer specifiedAction : livenessParam.getSpecifiedActions()) {
            candidates.add(specifiedAction.intValue());
        }
        for (int i = 0; i < num; i++) {
            int index = random.nextInt(candidates.size());
            type[i] = (int) candidates.get(index);
            candidates.remove(index);
        }
        poses.clear();
        for (int i : type) {
            poses.add(PoseUtil.newPose(i));
        }
        ZQLog.i(TAG, "randomTypeByMachine: " + Arrays.toString(type));
    }

    /**
     * 指定type个数，然后从中随机type数量的类型，如果需要求个数大于种类数则全部返回
     */
    private void specifyTypeByUser(int num) {
        // Unlike randomTypeByMachine, keeps only the first num specified actions and randomizes
        // their order; with fewer than num specified, all are used. Example: [A, B, C, D] with num
        // 2 gives A and B in either order. It works on a clone, so the parameter's list keeps its
        // entries.
        ArrayList<Integer> specifiedActions;
        specifiedActions = new ArrayList<>();
        specifiedActions = (ArrayList<Integer>) livenessParam.getSpecifiedActions().clone();
        int size = specifiedActions.size();
        if (size > num) {
            specifiedActions = new ArrayList<>(specifiedActions.subList(0, num));
            size = num;
        }
        int[] type = new int[size];
        for (int i = 0; i < size; i++) {
            int index = random.nextInt(specifiedActions.size());
            type[i] = specifiedActions.get(index);
            specifiedActions.remove(index);
        }
        poses.clear();
        for (int i : type) {
            poses.add(PoseUtil.newPose(i));
        }
        ZQLog.i(TAG, "specifyTypeByUser: " + Arrays.toString(type));
    }

    /**
     * Liveness uses the front camera.
     */
    @Override
    public int getCameraId() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected float getH2wRatio() {
        return 0.75f;
    }

    /**
     * Clearing isRunning ends all three worker loops; bitmaps are recycled here only if they were
     * not handed to the callback.
     */
    @Override
    protected void onReleaseCamera() {
        isRunning = false;
        if (needRecycleBitmap) {
            if (saveFaceBitmap != null) {
                saveFaceBitmap.recycle();
                saveFaceBitmap = null;
            }
            for (Bitmap bitmap : actionFaceBitmapList.values()) {
                bitmap.recycle();
            }
            actionFaceBitmapList.clear();
            needRecycleBitmap = false;
        }

        faceLiveness.releaseModule();
    }

    /**
     * 摄像头帧率
     */
    private int[] cameraUseTime = new int[20];
    private int cameraUseTimeIndex = 0;

    /**
     * 帧数据锁
     */
    private final Object lockObject = new Object();

    /**
     * Keeps a 20-slot ring of intervals between preview frames and stores their mean in
     * faceInfo.cameraTime; unfilled slots count as 0, so early means are low (five 33 ms frames
     * give 165/20 = 8). faceInfo is created here before the first frameIndex increment, so the
     * detection thread always finds it. The counters reset together at Integer.MAX_VALUE so
     * threadIndex < frameIndex stays meaningful.
     */
    @Override
    protected void onPreview(byte[] buffer, Camera camera) {
        long temp = System.currentTimeMillis();
        cameraUseTime[cameraUseTimeIndex % cameraUseTime.length] = (int) (temp - cameraTimeBefore);
        ZQLog.i(TAG, "摄像头上一帧到当前帧间隔采集时间=" + cameraUseTime[cameraUseTimeIndex % cameraUseTime.length] + "ms");
        cameraTimeBefore = temp;
        cameraUseTimeIndex++;
        int useResult = 0;
        for (int i : cameraUseTime) {
            useResult += i;
        }

        if (faceInfo == null) {
            faceInfo = new FaceInfo();
        }
        faceInfo.cameraTime = useResult / cameraUseTime.length;

        if (frameIndex == Integer.MAX_VALUE) {
            threadIndex = 0;
            sendMessageFrame = 0;
            frameIndex = 0;
        }
        if (data == null) {
            data = new byte[buffer.length];
        }
        synchronized (lockObject) {
            frameIndex++;
            System.arraycopy(buffer, 0, data, 0, buffer.length);
        }
        System.gc();
    }

    /**
     * Set while the front-face thread handles a sharp frame; the detection thread hands over no
     * new front-face frame meanwhile.
     */
    private boolean isSavingImage = false;

    /**
     * 帧处理时间
     */
    private int[] useTime = new int[20];
    /**
     * Ring index for useTime, averaged the same way as cameraUseTime and stored as
     * faceInfo.frameTime.
     */
    private int useTimeIndex = 0;

    /**
     * 保存人脸
     */
    private Runnable saveFrontFaceImageRunnable = new Runnable() {
        // Polls every 10 ms for a frame request. A frame that is not sharp, or comes before start,
        // leaves the consumed counter unchanged, so the same buffer is tried again until the
        // detection thread overwrites it.
        @Override
        public void run() {
            ArrayList<ZQBitmap> cacheList = new ArrayList<>();
            hasFirstImage = false;
            saveFaceBitmap = null;
            while (isRunning) {
                if (saveFrontFaceImageThreadIndex < saveFrontFaceImageIndex && saveFrontFaceImageBuffer != null) {
                    // Pads the face box by 10 px left and right and 100 px above and below; faceX
                    // 200, faceY 300, faceSize 150 gives Rect(190, 200, 360, 550).
                    Rect rectTemp = new Rect(faceInfo.faceX - 10, faceInfo.faceY - 100, faceInfo.faceX + faceInfo.faceSize + 10, faceInfo.faceY + faceInfo.faceSize + 100);
                    ZQBitmap bitmap = new ZQBitmap();
                    boolean result = ImageUtil.byte2BitmapByCheck(bitmap, saveFrontFaceImageBuffer, mPreviewWidth, mPreviewHeight, rectTemp, MIN_FOCUS_SCORE + MIN_FOCUS_SCORE_OFFSET, Bitmap.Config.ARGB_8888);
                    ZQLog.d(TAG, "saveFrontFaceImageRunnable: 脸部照片清晰度=" + bitmap.score);
                    if (isStart && result) {
                        isSavingImage = true;
                        saveFrontFaceImageThreadIndex = saveFrontFaceImageIndex;
                        long timeTemp = System.currentTimeMillis();
                        ZQLog.i(TAG, "上一帧检测到人脸到当前检测到有人脸间隔时间=" + (timeTemp - saveImageTimeBefore) + "ms");
                        saveImageTimeBefore = timeTemp;
                        ZQLog.i(TAG, "saveFrontFaceImageRunnable:开始获取脸部照片...");
                        if (bitmap.score > 0) {
                            cacheList.add(bitmap);
                            // Picks a face once 10 crops are cached, or sooner when at least one
                            // is cached and more than 5 seconds have passed since actionStartTime.
                            if (cacheList.size() >= 10 || (cacheList.size() > 0 && System.currentTimeMillis() - actionStartTime > 5 * 1000)) {
                                ZQLog.d(TAG, "saveFrontFaceImageRunnable: 缓存数量达到阈值");
                                String temp = "[";
                                int tempIndex = -1;
                                float score = 0;
                                // Single pass leaving only the highest score: a new maximum
                                // removes the previous one, which sits just before it because all
                                // else before it is already gone, and lower or equal scores are
                                // removed at once. Cached scores are all above 0, so the first
                                // entry sets the initial maximum. Example [3, 5, 4]: 5 removes 3,
                                // then 4 is removed, leaving [5]; on ties the earlier entry stays.
                                for (int position = 0; position < cacheList.size(); position++) {
                                    temp = temp + cacheList.get(position).score;
                                    temp = temp + ",";
                                    if (score < cacheList.get(position).score) {
                                        score = cacheList.get(position).score;
                                        if (tempIndex != -1) {
                                            if (cacheList.get(position - 1).bitmap != null) {
                                                cacheList.get(position - 1).bitmap.recycle();
                                            }
                                            cacheList.remove(position - 1);
                                            position--;
                                        }
                                        tempIndex = position;
                                    } else {
                                        if (cacheList.get(position).bitmap != null) {
                                            cacheList.get(position).bitmap.recycle();
                                        }
                                        cacheList.remove(position);
                                        position--;
                                    }
                                }
                                temp = temp + "]";
                                ZQLog.d(TAG, "saveFrontFaceImageRunnable: 缓存中清晰度分别为：" + temp);
                                ZQLog.d(TAG, "saveFrontFaceImageRunnable: 缓存中清晰度最大为：" + score);
                                nowScore = score;
                                if (saveFaceBitmap == null) {
                                    // The kept crop is copied, then recycled with the rest of the
                                    // cache.
                                    saveFaceBitmap = Bitmap.createBitmap(cacheList.get(0).bitmap);
                                } else {
                                    saveFaceBitmap.recycle();
                                    saveFaceBitmap = Bitmap.createBitmap(cacheList.get(0).bitmap);
                                }
                                hasFirstImage = true; // 人脸图保存后才判动作
                                cacheList.get(0).bitmap.recycle();
                                cacheList.clear();
                            }
                        }
                        isSavingImage = false;
                        System.gc();
                    } else {
                        if (bitmap.bitmap != null) {
                            bitmap.bitmap.recycle();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Recycles crops still cached when the loop stops.
            for (ZQBitmap bitmap : cacheList) {
                if (bitmap.bitmap != null) {
                    bitmap.bitmap.recycle();
                }
            }
            cacheList.clear();
        }
    };

    /**
     * Time of the previous kept front-face frame, used only for logging.
     */
    private long saveImageTimeBefore;
    private byte[] saveActionFaceImageBuffer;
    private boolean isSavingActionFaceImage = false;
    /**
     * Stores one sharp face crop per action under lastSaveTypeIndex. The detection thread hands
     * over a single frame per action index, so a frame that fails the check is retried each 10 ms
     * loop until it passes or a new request replaces it; conversion errors are logged and treated
     * as not sharp.
     */
    private Runnable saveActionFaceThreadRunnable = new Runnable() {
        @Override
        public void run() {
            while (isRunning) {
                if (saveActionFaceImageThreadIndex < saveActionFaceImageIndex && saveActionFaceImageBuffer != null) {
                    Rect rectTemp = new Rect(faceInfo.faceX - 10, faceInfo.faceY - 100, faceInfo.faceX + faceInfo.faceSize + 10, faceInfo.faceY + faceInfo.faceSize + 100);
                    ZQBitmap bitmap = new ZQBitmap();
                    boolean isSharp = false;
                    try {
                        isSharp = ImageUtil.byte2BitmapByCheck(bitmap, saveActionFaceImageBuffer, mPreviewWidth, mPreviewHeight, rectTemp, MIN_FOCUS_SCORE + MIN_FOCUS_SCORE_OFFSET, Bitmap.Config.ARGB_8888);
                    } catch (Exception e) {
                        ZQLog.e(TAG, e.getMessage(), e);
                    }
                    if (isSharp) {
                        ZQLog.d(TAG, "saveActionFaceThreadRunnable: 脸部照片清晰度=" + bitmap.score);
                        isSavingActionFaceImage = true;
                        saveActionFaceImageThreadIndex = saveActionFaceImageIndex;
                        if (bitmap.score > 0) {
                            Bitmap faceBitmap = Bitmap.createBitmap(bitmap.bitmap);
                            bitmap.bitmap.recycle();
                            // An earlier crop for the same index is recycled and replaced; the
                            // LinkedHashMap keeps insertion order, so postActionImage gets the
                            // images in the order they were stored.
                            if (actionFaceBitmapList.get(lastSaveTypeIndex) != null) {
                                actionFaceBitmapList.remove(lastSaveTypeIndex).recycle();
                            }
                            actionFaceBitmapList.put(lastSaveTypeIndex, faceBitmap);
                        }
                        isSavingActionFaceImage = false;
                    } else {
                        if (bitmap.bitmap != null) {
                            bitmap.bitmap.recycle();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Each pair holds a request counter, set to frameIndex by the detection thread, and a consumed
     * counter set by the helper thread; a helper works only while its consumed counter is below
     * the request.
     */
    private int saveActionFaceImageThreadIndex;
    private int saveActionFaceImageIndex = 0;

    private int saveFrontFaceImageIndex = 0;
    private int saveFrontFaceImageThreadIndex;


    /**
     * Processes only the newest frame: threadIndex jumps to frameIndex, so frames that arrived
     * during the last detection are skipped. The frame is copied out under lockObject so onPreview
     * can keep writing, and a detection exception drops that frame without retrying it.
     */
    @Override
    public void run() {
        while (isRunning) {
            if (threadIndex < frameIndex && data != null) {
                long temp = System.currentTimeMillis();
                useTime[useTimeIndex % useTime.length] = (int) (temp - timeBefore);
                ZQLog.i(TAG, "摄像头上一帧到当前帧间隔处理时间=" + useTime[useTimeIndex % useTime.length] + "ms");
                timeBefore = temp;
                useTimeIndex++;
                int useResult = 0;
                for (int i : useTime) {
                    useResult += i;
                }
                faceInfo.frameTime = useResult / useTime.length;

                threadIndex = frameIndex;

                int result;
                byte[] buffer;
                synchronized (lockObject) {
                    buffer = new byte[data.length];
                    System.arraycopy(data, 0, buffer, 0, data.length);
                }

                try {
                    // FaceLiveness judges the action only when the run has started and a front
                    // face is kept.
                    result = faceLiveness.faceDetect(buffer, mPreviewWidth, mPreviewHeight, faceInfo, isStart && hasFirstImage);
                } catch (NativeException e) {
                    ZQLog.w(TAG, e.getMessage(), e);
                    continue;
                } catch (Exception e) {
                    ZQLog.w(TAG, e.getMessage(), e);
                    continue;
                }
                faceInfo.errorString = "";
                // errorString is rebuilt each frame from the face flags plus the front-face
                // sharpness; checkSensor returns true, so the shake line is not added.
                if (!checkSensor()) {
                    faceInfo.errorString = faceInfo.errorString + "\n手机有晃动";
                }
                if (!faceInfo.hasFace) {
                    faceInfo.errorString = faceInfo.errorString + "\n没检测到人脸";
                }
                if (!faceInfo.isFaceToScreen) {
                    faceInfo.errorString = faceInfo.errorString + "\n没正对屏幕";
                }
                faceInfo.errorString = faceInfo.errorString + "\n图像清晰度=" + String.format("%.2f", nowScore);
                ZQLog.d(TAG, "当前帧描述：" + faceInfo.errorString);
                // Front-face frames are handed over only after the first 5 preview frames and
                // while no front face is kept; after that, one frame per action index goes to the
                // action thread.
                if (!hasFirstImage && checkSensor() && frameIndex > 5 && faceInfo.hasFace && faceInfo.isFaceToScreen && !isSavingImage) {
                    if (saveFrontFaceImageBuffer == null) {
                        saveFrontFaceImageBuffer = new byte[buffer.length];
                    }
                    System.arraycopy(buffer, 0, saveFrontFaceImageBuffer, 0, buffer.length);
                    saveFrontFaceImageIndex = frameIndex;
                } else if (hasFirstImage && livenessParam.isSaveActionImage() && faceInfo.hasFace && lastSaveTypeIndex != typeIndex && !isSavingActionFaceImage) {
                    lastSaveTypeIndex = typeIndex;
                    if (saveActionFaceImageBuffer == null) {
                        saveActionFaceImageBuffer = new byte[buffer.length];
                    }
                    System.arraycopy(buffer, 0, saveActionFaceImageBuffer, 0, buffer.length);
                    saveActionFaceImageIndex = frameIndex;
                }
                // Result -1 restarts at once, and so does the timeout; otherwise the current pose
                // becomes successful when result is 1 and stays successful once set.
                if (isStart && hasFirstImage) {
                    // -1：动作错误，1：当前动作完成
                    if (result == -1) {
                        isErrorAction = true;
                        restart();
                    } else if (!isRestarting) {
                        if (actionStartTime > 0 && System.currentTimeMillis() - actionStartTime > TIME_OUT) {
                            isActionTimeout = true;
                            restart();
                        } else if (typeIndex < poses.size()) {
                            Pose pose = poses.get(typeIndex);
                            boolean wasSuccess = pose.isSuccess();
                            if (!wasSuccess) {
                                pose.setSuccess(result == 1 && checkSensor());
                            } else {
                                pose.setSuccess(true);
                            }
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkType(getType());
                                }
                            });
                            // On the switch to success the timer restarts for the next action and
                            // ADD_TYPE_INDEX advances typeIndex 2 seconds later; getType reports
                            // ACTION_SUCCESS until then.
                            if (wasSuccess != pose.isSuccess()) {
                                actionStartTime = System.currentTimeMillis();
                                if (handler != null) {
                                    handler.sendEmptyMessageDelayed(ADD_TYPE_INDEX, 2 * 1000);
                                }
                            }
                        }
                    }
                }
                // Throttles status reports: with sendMessageFrame 0, DETECT_SUCCESS is first sent
                // when threadIndex reaches 6, then more than 5 frames after each send.
                if (faceScannerCallBack != null && handler != null && threadIndex - sendMessageFrame > 5) {
                    handler.sendEmptyMessage(DETECT_SUCCESS);
                    sendMessageFrame = threadIndex;
                }
                System.gc();
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restarts on face loss only during an unfinished run; !isRestarting is checked before
     * poses.get, so the list emptied by restart is not read.
     */
    private FaceLiveness.FaceChangeListener faceChangeListener = new FaceLiveness.FaceChangeListener() {
        @Override
        public void onLoseFace() {
            if (isStart && !isRestarting && !isLoseFace && !poses.get(poses.size() - 1).isSuccess()) {
                isLoseFace = true;
                restart();
            }
        }

        @Override
        public void onDetectFace(boolean hasFace) {
            if (hasFace) {
                isLoseFace = false;
            }
        }
    };


    /**
     * Created without a Looper, so it posts to the Looper of the thread that constructs the
     * scanner, and every callback method runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_CHANGE:
                    // Once every action is done, the bitmaps go to the callback, and
                    // needRecycleBitmap is cleared so onReleaseCamera does not recycle images the
                    // callback now holds.
                    if (nowType == ACTION_ALL_SUCCESS && saveFaceBitmap != null) {
                        faceScannerCallBack.postImage(saveFaceBitmap);
                        if (livenessParam.isSaveActionImage()) {
                            faceScannerCallBack.postActionImage(actionFaceBitmapList.values().toArray(new Bitmap[actionFaceBitmapList.size()]));
                        }
                        needRecycleBitmap = false;
                    }
                    if (faceScannerCallBack != null) {
                        faceScannerCallBack.typeChanged(nowType, poses);
                    }
                    break;
                // Either code performs the same reset.
                case ACTION_ERROR:
                    doRestart();
                    break;
                case RESTART:
                    doRestart();
                    break;
                case DETECT_SUCCESS:
                    if (faceScannerCallBack != null) {
                        faceScannerCallBack.detSuccess(hasFirstImage, faceInfo);
                    }
                    break;
                // A message left from before a restart is ignored while restarting. Past the last
                // pose, typeIndex is clamped back to the last index, which keeps
                // poses.get(typeIndex) valid and getType at ACTION_ALL_SUCCESS.
                case ADD_TYPE_INDEX:
                    if (isRestarting) {
                        return;
                    }
                    typeIndex++;
                    if (typeIndex < poses.size()) {
                        faceLiveness.setType(poses.get(typeIndex).getType());
                    } else {
                        typeIndex = poses.size() - 1;
                    }
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkType(getType());
                        }
                    });
                    break;
            }
        }
    };

    public void setFaceScannerCallBack(FaceScannerCallBack faceScannerCallBack) {
        this.faceScannerCallBack = faceScannerCallBack;
    }


    /**
     * Receives results on the handler's thread: periodic frame status, action-type changes, and
     * the face images once every action succeeds.
     */
    public interface FaceScannerCallBack {
        void detSuccess(boolean hasFirstImage, FaceInfo faceInfo);

        void typeChanged(int type, ArrayList<Pose> poses);

        void postImage(Bitmap bitmap);

        void postActionImage(Bitmap[] bitmaps);
    }


    /**
     * Returns true in every case, so the sensor guards in run do not block anything.
     */
    private boolean checkSensor() {
        return true;
    }

}
