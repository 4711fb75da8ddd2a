/*
 * Drives an Android legacy Camera for a subclass: it opens the camera chosen by getCameraId, picks
 * preview and picture sizes whose height-to-width ratio equals getH2wRatio, sets the display
 * orientation, and hands each preview frame to onPreview through one reused callback buffer.
 * prepareScanner connects and configures, and resumeScanning calls it when no camera is held.
 * resumeScanning then allocates the buffer, registers for surface events, reads focus capabilities
 * and starts preview if the surface already exists; otherwise surfaceCreated starts it.
 * pauseScanning releases the camera and buffer so the next resume starts over, and endScanning
 * also frees the MediaRecorder.
 */
package com.belleria.faceu.sdk.common.internation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.ZQLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class InternationalBasePhotoScanner implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Static, so every scanner instance sees the sizes chosen by the latest prepareScanner. They
     * stay 0 until a size is chosen, and they feed the buffer length and the focus-area mapping.
     */
    public static int mPictureWidth;
    public static int mPictureHeight;
    public static int mPreviewWidth;
    public static int mPreviewHeight;
    public int screenWidth = 0;
    public int screenHeight = 0;
    private final static int CAMERA_CONNECT_RETRY_INTERVAL = 50;    // 每隔50豪秒再尝试链接Camera
    private final static int CAMERA_CONNECT_TIMEOUT = 5000; // 总共尝试5000毫秒
    static final int ORIENTATION_PORTRAIT = 1;
    private static final String TAG = "InternationalBasePhotoScanner";

    /**
     * Only stored and returned through setDeviceOrientation and getDeviceOrientation; it does not
     * change the camera's display orientation.
     */
    protected int mFrameOrientation = ORIENTATION_PORTRAIT;

    /**
     * Static flag raised while onPreviewFrame handles a frame and lowered after the buffer is
     * queued again.
     */
    private static boolean processingInProgress;

    private long captureStart;
    protected Context context;
    protected SurfaceHolder holder;
    /**
     * 帧是否是预览的的第一帧
     */
    protected boolean mFirstPreviewFrame = true;

    protected Camera mCamera = null;
    /**
     * Set by pauseScanning before release and cleared by resumeScanning; while it is true,
     * focusOnRect returns without touching the camera.
     */
    private boolean isCameraRelease = false;
    /**
     * 是否可以设置聚焦区域
     */
    boolean canSetFocus = false;
    /**
     * 是否可以设置测光区域
     */
    boolean canSetFocusMetering = false;
    /**
     * 是否支持自动聚焦
     */
    boolean canAutoFocus = false;
    /**
     * 是否支持自动连续聚焦
     */
    boolean canContinueFocus = false;
    /**
     * Forced to true by resumeScanning when the camera offers no FOCUS_MODE_AUTO, so such cameras
     * count as focused.
     */
    protected boolean mAutoFocusSuccess = true;

    /**
     * Focus target in preview-pixel coordinates that makePreviewGo passes to focusOnRect; null
     * leaves the focus and metering areas unset.
     */
    protected Rect mFocusRect = null;

    Rect fouceRect;

    /**
     * When false, onPreviewFrame drops frames without calling onPreview but still requeues the
     * buffer.
     */
    public boolean mRecognize = true;

    /**
     * 开始自动调焦的时间
     */
    private long mAutoFocusStartedAt;
    /**
     * 完成自动调焦的时间
     */
    private long mAutoFocusCompletedAt;
    /**
     * Time of the last focusOnRect call that went through; its starting value of 0 lets the first
     * call pass the 1500 ms throttle.
     */
    long beforeAutoFocusTime = 0;
    /**
     * 预览数据buffer，数据帧回调，把数据exchange到该对象
     */
    private byte[] mPreviewBuffer;
    /**
     * 手动连续自动聚焦次数
     */
    private int numAutoRefocus;
    /**
     * 手动聚焦次数
     */
    private int numManualRefocus;
    /**
     * 手动切换闪光灯次数
     */
    private int numManualTorchChange;
    /**
     * 跳过的帧数量
     */
    private int numFramesSkipped;
    long beforeSizeChangeTime = 0;
    int sizeChangeIndex = 1;

    /**
     * Fixed at construction. It is the index passed to Camera.open, and the value 1 selects the
     * front-camera orientation formula.
     */
    int cameraId ;//0后置，1是前置相机
    /**
     * getCameraId is called from here, before subclass field initializers have run, so its result
     * must not depend on subclass instance fields.
     */
    public InternationalBasePhotoScanner(Context context, int orientation) {
        this.context = context;
        // Created with the scanner and released only in endScanning.
        mMediaRecorder = new MediaRecorder();
        mFrameOrientation = orientation;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        cameraId = getCameraId();
    }


    /**
     * 定时试图去链接相机服务
     *
     * @param millisecondsPerTry    每次尝试的间隔
     * @param totalWaitMilliSeconds 总共多长时间去尝试链接相机 ,检测不到设备
     * @return null if timeout
     */
    private Camera connectToCamera(int millisecondsPerTry, int totalWaitMilliSeconds) {
        // Retries only when the camera service throws a RuntimeException, sleeping
        // millisecondsPerTry between tries until totalWaitMilliSeconds have passed; with 50 and
        // 5000 that is at most about 100 tries. A device without cameras or an out-of-range id
        // returns null at once, and any other exception ends the loop, which also yields null.
        long start = System.currentTimeMillis();
        do {
            try {
                int numberOfCameras = 0;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                    numberOfCameras = Camera.getNumberOfCameras();
                }else {
                    // Before API 9 the camera count cannot be queried, so it is taken as 1 when
                    // the device declares the camera feature.
                    numberOfCameras = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? 1 : 0;
                }
                ZQLog.i(TAG, "connectToCamera: getNumberOfCameras=" + numberOfCameras);
                // A negative id skips this branch and reaches the immediate null return below.
                if (numberOfCameras > 0 && cameraId >= 0) {
                    if(cameraId >= numberOfCameras){
                        return null;
                    }
                    //0后置，1是前置相机
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        ZQLog.i("BaseScanner", "CAMERA_FACING_BACK");
                    } else {
                        ZQLog.i("BaseScanner", "CAMERA_FACING_FRONT");
                    }
                    // Camera.open throws a RuntimeException when the camera is busy or fails, and
                    // the catch below turns that into a retry.
                    return Camera.open(cameraId);
                }
                return null;
            } catch (RuntimeException e) {
                ZQLog.w("BaseScanner", "Wasn't able to connect to camera service. Waiting and trying again...");
                try {
                    Thread.sleep(millisecondsPerTry);
                } catch (InterruptedException ex) {
                    ZQLog.e("BaseScanner", "Interrupted while waiting for camera", ex);
                }
            } catch (Exception e) {
                ZQLog.e("BaseScanner", "Unexpected exception. Please report it as a GitHub issue", e);
                break;
            }
        } while (System.currentTimeMillis() - start < totalWaitMilliSeconds);
        ZQLog.w(TAG, "camera connect timeout");
        return null;
    }

    /**
     * Called once from the constructor. The result is the camera index to open, and the value 1
     * takes the front-camera branch in setCameraDisplayOrientation.
     */
    public abstract int getCameraId();

    /**
     * Sizes qualify only when height equals width times this ratio exactly, compared as floats.
     * With 0.75, 640x480 matches because 640*0.75 is 480, while 1280x720 does not.
     */
    protected abstract float getH2wRatio();


    /**
     * Resets the per-session counters on every call, but connects and configures only when no
     * camera is held; a failed connection throws and leaves mCamera null.
     */
    public void prepareScanner() throws Exception {
        //初始化调焦次数
        mFirstPreviewFrame = true;
        this.mAutoFocusStartedAt = 0L;
        this.mAutoFocusCompletedAt = 0L;
        this.numManualRefocus = 0;
        this.numAutoRefocus = 0;
        this.numManualTorchChange = 0;
        this.numFramesSkipped = 0;//预览开关中跳过多少帧
        if (mCamera == null) {
            mCamera = this.connectToCamera(CAMERA_CONNECT_RETRY_INTERVAL, CAMERA_CONNECT_TIMEOUT);   /*** 尝试CAMERA_CONNECT_TIMEOUT毫秒，链接相机服务***/
            if (mCamera == null) {
                ZQLog.e("BaseScanner", "prepare scanner couldn't connect to camera!");
                throw new Exception("connectToCamera Error");
            }

            // The display orientation is set before the parameters are read, and zoom is reset to
            // 0 so each session starts unzoomed.
            setCameraDisplayOrientation(mCamera);
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(0);
            ZQLog.d("zoom", "" + params.isZoomSupported() + "..." + params.getZoomRatios() + "..." + params.getZoom() + "..." + params.getMaxZoom());
            //获取摄像头支持的分辨率
            List<Camera.Size> mSupportedPreviewSizes = params.getSupportedPreviewSizes();

            List<Camera.Size> mSupportedPicSizes = params.getSupportedPictureSizes();
            // Picture widths must stay below this cap; preview sizes have no such cap.
            int maxPictureSizeWith = 4000;
            if (mSupportedPicSizes != null) {
                Camera.Size finalSize = null;
                // Keeps the widest matching size under the cap, with a later size of equal width
                // replacing an earlier one. With ratio 0.75 and sizes 4032x3024, 3264x2448 and
                // 640x480, 4032 is over the cap and 3264x2448 wins.
                for (Camera.Size tmpSize : mSupportedPicSizes) {
                    ZQLog.i(TAG, "getSupportedPictureSizes: Width=" + tmpSize.width + "Height=" + tmpSize.height);
                    // 取比例匹配、宽度小于上限的最大尺寸
                    if (tmpSize.height == tmpSize.width * this.getH2wRatio()) {
                        if (finalSize == null) {
                            finalSize = tmpSize.width < maxPictureSizeWith ? tmpSize : finalSize;
                        } else {
                            finalSize = (finalSize.width <= tmpSize.width && tmpSize.width < maxPictureSizeWith) ? tmpSize : finalSize;
                        }
                    }
                }

                // With no match the size is forced to width 1280 and height 1280*ratio truncated,
                // so 0.75 gives 1280x960. A null list skips all of this and keeps the earlier
                // static value.
                if (finalSize == null) {
                    ZQLog.w("BaseScanner", String.format("Didn't find a supported ratio with %s resolution, so forcing", this.getH2wRatio()));
                    mPictureWidth = 1280;
                    mPictureHeight = (int) (mPictureWidth * this.getH2wRatio());
                } else {
                    mPictureWidth = finalSize.width;
                    mPictureHeight = finalSize.height;
                }
            }

            if (mSupportedPreviewSizes != null) {
                Camera.Size maxSize = null;
                for (Camera.Size tmpSize : mSupportedPreviewSizes) {
                    ZQLog.i(TAG, "supportedPreviewSizes: Width=" + tmpSize.width + "Height=" + tmpSize.height);
                    // Same ratio test as for pictures, keeping the widest match; on a tie the
                    // earlier size stays.
                    if (tmpSize.height == tmpSize.width * this.getH2wRatio()) {
                        if (maxSize == null) {
                            maxSize = tmpSize;
                        } else {
                            maxSize = maxSize.width > tmpSize.width ? maxSize : tmpSize;
                        }
                    }
                }

                // Same forced 1280-wide fallback as for pictures.
                if (maxSize == null) {
                    ZQLog.w("BaseScanner", String.format("Didn't find a supported ratio with %s resolution, so forcing", this.getH2wRatio()));
                    mPreviewWidth = 1280;
                    mPreviewHeight = (int) (mPreviewWidth * this.getH2wRatio());
                } else {
                    mPreviewWidth = maxSize.width;
                    mPreviewHeight = maxSize.height;
                }
            }
            Log.d(TAG, "prepareScanner: final size:" + mPreviewHeight + "*" + mPreviewWidth + "..." + mPictureHeight + "*" + mPictureWidth);
            // Both sizes go to the camera in a single setParameters call.
            params.setPreviewSize(mPreviewWidth, mPreviewHeight);
            params.setPictureSize(mPictureWidth, mPictureHeight);
            this.mCamera.setParameters(params);
        }
    }

    /**
     * 获取当前手机支持的变焦系数集合
     *
     * @param p
     * @return
     */
    public List<Integer> getAllZoomRatio(Camera.Parameters p) {
        // Returns null when zoom is unsupported, which getZoomIndexByZoomratio reports as -3.
        List<Integer> ratio = null;
        if (p.isZoomSupported()) {
            ratio = p.getZoomRatios();
        }
        return ratio;
    }

    /**
     * 根据系数--》获取序列号，因为zoom的范围是0~maxZoom
     *
     * @param zoomFactor
     * @param p
     * @return
     */
    public int getZoomIndexByZoomratio(float zoomFactor, Camera.Parameters p) {
        // Zoom ratios are in hundredths, 100 meaning 1x. Returns the first index i with
        // ratios[i-1] <= 100*zoomFactor <= ratios[i]; ratios [100,120,150] and 1.3 give 2. -3 means
        // zoom is unsupported, -4 an empty list, -1 no bracketing pair. Shows a Toast, so call it
        // on a thread with a Looper.
        List<Integer> mZoomRatios = getAllZoomRatio(p);
        if (mZoomRatios == null) {
            Toast.makeText(context, "获取zoom集合失败", Toast.LENGTH_SHORT).show();
            return -3;
        }
        if (mZoomRatios.size() <= 0) {
            Toast.makeText(context, "获取zoom集合为空", Toast.LENGTH_SHORT).show();
            return -4;
        }

        // A factor of exactly 1 maps to index 0 without consulting the list.
        if (zoomFactor == 1) {
            return 0;
        }

        for (int i = 1; i < mZoomRatios.size(); i++) {
            if (mZoomRatios.get(i) >= (100 * zoomFactor) && mZoomRatios.get(i - 1) <= (100 * zoomFactor))
                return i;
        }
        return -1;
    }

    /**
     * Returns true if the camera was successfully started
     */
    public boolean resumeScanning(SurfaceHolder surfaceHolder) {
        // prepareScanner runs only when no camera is held, and its exception becomes a false
        // return.
        if (this.mCamera == null) {
            try {
                prepareScanner();
            } catch (Exception e) {
                return false;
            }
        }

        if (mCamera == null) {
            ZQLog.i(TAG, "null camera. failure");
            return false; // whoops, this shouldn't happen
        }

        isCameraRelease = false;
        this.holder = surfaceHolder;
        // The buffer lives until pauseScanning or endScanning clears it. For NV21, 12 bits per
        // pixel divide down to 1 byte, so 1280x720 gives 1280*720*1*3/2 = 1382400 bytes, one full
        // frame.
        if (mPreviewBuffer == null) {
            Camera.Parameters p = mCamera.getParameters();
            final int BITS_PER_BYTE = 8;
            final int bytesPerPixel = ImageFormat.getBitsPerPixel(p.getPreviewFormat()) / BITS_PER_BYTE;
            mPreviewBuffer = new byte[mPreviewWidth * mPreviewHeight * bytesPerPixel * 3 / 2];
            mCamera.setParameters(p);
            // With setPreviewCallbackWithBuffer, frames are delivered only while a buffer is
            // queued; onPreviewFrame hands this single buffer back after every frame.
            mCamera.addCallbackBuffer(mPreviewBuffer);
        }
        // The subclass learns the frame size in bytes on every resume, even when the buffer was
        // kept.
        onInitCamera(mPreviewBuffer.length);

        // Registering here lets surfaceCreated and surfaceDestroyed start and stop preview for
        // this camera.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //设置回调缓冲
        mCamera.setPreviewCallbackWithBuffer(this);

        //关闭闪光灯
        setFlashOn(false);

        captureStart = System.currentTimeMillis();

        Camera.Parameters params = mCamera.getParameters();
        // These flags later decide whether doFocusArea sets focus and metering areas, and which
        // mode doAutoFocus and doSetFocusParameter choose.
        this.canSetFocus  = params.getMaxNumFocusAreas() > 0 ? true : false;
        ZQLog.i(TAG, "triggerAutoFocus: getMaxNumFocusAreas=" + params.getMaxNumFocusAreas());
        this.canSetFocusMetering  = params.getMaxNumMeteringAreas() > 0 ? true : false;
        ZQLog.i(TAG, "triggerAutoFocus: getMaxNumMeteringAreas=" + params.getMaxNumMeteringAreas());
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        this.canAutoFocus = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if(!this.canAutoFocus){
            mAutoFocusSuccess = true;
        }
        ZQLog.i(TAG, "triggerAutoFocus: 支持自动对焦=" + (canAutoFocus?"true":"false"));
        this.canContinueFocus = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        ZQLog.i(TAG, "triggerAutoFocus: 支持连续对焦=" + (canContinueFocus?"true":"false"));
        // The flag is true only if surfaceCreated ran while a camera was held; otherwise preview
        // waits for the next surfaceCreated.
        if (isSurfaceValid){
            this.makePreviewGo(surfaceHolder);
        }
        return true;
    }

    public void pauseScanning(boolean turnOffFlash) {
        // The flash is switched off before the camera is released, because setFlashOn needs the
        // open camera.
        if (turnOffFlash) {
            setFlashOn(false);
        }
        if (mCamera != null) {
            // Raised before release, so a focusOnRect call arriving now returns without touching
            // the camera.
            isCameraRelease = true;
            mCamera.setPreviewCallback(null);
            try {
                mCamera.stopPreview();
                //设置预览SurfaceHolder
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                // ignore;
                ZQLog.w("BaseScanner", "can't stop preview display", e);
            }
            //释放预览回调和回调Buffer
            mCamera.release();
            mPreviewBuffer = null;
            mCamera = null;
            // holder is set in resumeScanning; a camera opened only by prepareScanner has none.
            // After this, the next resume reconnects the camera and allocates a new buffer.
            if (holder != null) {
                holder.removeCallback(this);
            }
            holder = null;
            // The subclass hook runs only when a camera was actually released.
            onReleaseCamera();
        }
    }

    /**
     * 设置预览SurfaceHolder，并开始预览
     *
     * @param surfaceHolder
     * @return true：成功， false：失败
     */
    private boolean makePreviewGo(SurfaceHolder surfaceHolder) {
        // The preview display must be set before startPreview, and Camera.autoFocus is valid only
        // after preview has started. Any RuntimeException along the way returns false.
        mFirstPreviewFrame = true;
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            ZQLog.e("BaseScanner", "can't set preview display", e);
            return false;
        }

        try {
            this.focusOnRect(mFocusRect); // 对焦
            mCamera.startPreview();
            this.doAutoFocus();
        } catch (RuntimeException e) {
            ZQLog.e("BaseScanner", "startPreview failed on camera. Error: ", e);
            return false;
        }
        return true;
    }

    /**
     * Surface创建后开始预览
     *
     * @param surfaceHolder 预览区域
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // This is the only place isSurfaceValid becomes true, and only while a camera is held.
        if (mCamera != null) {
            isSurfaceValid = true;
            makePreviewGo(surfaceHolder);
        } else {
            ZQLog.w("BaseScanner", "CardScanner.surfaceCreated() - camera is null!");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Size and format changes are only logged; preview keeps its configured size.
        ZQLog.d(TAG, String.format("Preview.surfaceChanged(holder?:%b, f:%d, w:%d, h:%d )", surfaceHolder != null, format, width, height));
    }

    private boolean isSurfaceValid;
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Preview stops but the camera stays open; clearing the flag makes resumeScanning wait for
        // a new surfaceCreated.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                ZQLog.e("BaseScanner", "error stopping camera", e);
            }
        }
        isSurfaceValid = false;
    }

    /**
     * data is the shared callback buffer and is queued for the next frame as soon as this returns,
     * so the subclass must copy any bytes it keeps past the call. Exceptions thrown here are
     * logged and swallowed by onPreviewFrame.
     */
    protected abstract void onPreview(byte[] data, Camera camera);

    /**
     * Receives the callback buffer length in bytes and is called on each resumeScanning.
     */
    protected abstract void onInitCamera(int frameSize);

    /**
     * Called after the camera has been released and the buffer dropped.
     */
    protected abstract void onReleaseCamera();

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ZQLog.i(TAG, String.format("Thread:%s,==================onPreviewFrame: BaseScanner==============", Thread.currentThread().getName()));
        processingInProgress = true;
        try {
            if (mRecognize) {
                this.onPreview(data, camera);
            }
        } catch (Exception e) {
            ZQLog.w(TAG, "onPreview Exception:" + e.getMessage());
        } finally {
            // The buffer is queued again even when mRecognize is false or onPreview threw, so
            // preview callbacks keep coming.
            if(camera != null){
                camera.addCallbackBuffer(data);
            }
        }
        processingInProgress = false;
    }

    public void setDeviceOrientation(int orientation) {
        this.mFrameOrientation = orientation;
    }

    int getDeviceOrientation() {
        return this.mFrameOrientation;
    }

    void toggleFlash() {
        // Needs a held camera, because isFlashOn reads mCamera without a null check.
        this.setFlashOn(!isFlashOn());
    }

    protected void doSetFocusParameter(){
        // Prefers continuous-picture focus, falls back to single auto focus, and leaves the mode
        // unchanged when the camera offers neither.
        if(mCamera == null){
            return;
        }
        //开启连续自动聚焦
        if(canContinueFocus){
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
            ZQLog.d(TAG, "设置自动连续聚焦ok");
        }else if(canAutoFocus){
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(params);
            ZQLog.d(TAG, "设置自动聚焦ok");
        }
    }

    protected void doAutoFocus(){
        if(mCamera == null){
            return;
        }
        // Runs one auto-focus pass. On success it cancels the pass and switches to continuous mode
        // through doSetFocusParameter; a failed pass leaves the camera in FOCUS_MODE_AUTO.
        if(canAutoFocus){
            //开启手动自动聚焦
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(params);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if(success){
                        mCamera.cancelAutoFocus();
                        doSetFocusParameter();
                    }
                }
            });
        }
    }

    /**
     *  设置聚焦区域
     * @param focusRect
     */
    private void doFocusArea(Rect focusRect) {
        // Expects focusRect already in the camera's [-1000,1000] area coordinates, as focusOnRect
        // provides. The single area gets weight 1000, the top of the API's 1 to 1000 range, and
        // focus and metering are applied in separate setParameters calls.
        if (mCamera == null) {
            return;
        }
        if(canSetFocus){
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(focusRect, 1000));
            params.setFocusAreas(areas);
            ZQLog.d(TAG, String.format("doFocusArea：left=%d,top=%d,right=%d,bottom=%d", focusRect.left, focusRect.top, focusRect.right, focusRect.bottom));
            mCamera.setParameters(params);
            ZQLog.d(TAG, "设置区域聚焦ok");
        }
        if(canSetFocusMetering){
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(focusRect, 1000));
            params.setMeteringAreas(areas);
            ZQLog.d(TAG, String.format("doFocusArea：left=%d,top=%d,right=%d,bottom=%d", focusRect.left, focusRect.top, focusRect.right, focusRect.bottom));
            mCamera.setParameters(params);
            ZQLog.d(TAG, "设置区域测光ok");
        }
    }

    /**
     * 判断自动调焦是否还在进行
     *
     * @return
     */
    boolean isAutoFocusing() {
        // mAutoFocusStartedAt is set by focusOnRect; the result is true while that time is later
        // than the recorded completion time.
        return this.mAutoFocusCompletedAt < this.mAutoFocusStartedAt;
    }

    /**
     * 根据给定区域来调焦
     *
     * @param rect
     */
    protected void focusOnRect(Rect rect) {
        // Returns early when the camera supports neither focus nor metering areas, when rect is
        // null, within 1500 ms of the last accepted call, or after the camera was released. Only a
        // call that passes all of these checks updates the timestamps.
        if (!canSetFocus && !canSetFocusMetering ) {
            return;
        }
        if (rect == null) {
            //如果区域为空，不处理
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - beforeAutoFocusTime <= 1500) {
            return;
        }

        if (isCameraRelease) {
            return;
        }
        beforeAutoFocusTime = currentTimeMillis;
        this.mAutoFocusStartedAt = currentTimeMillis;

        //映射到相机区域坐标[-1000,1000]
        int focusLeft = rect.left * 2000 / mPreviewWidth - 1000;
        int focusTop = rect.top * 2000 / mPreviewHeight - 1000;
        int focusRight = rect.right * 2000 / mPreviewWidth - 1000;
        int focusBottom = rect.bottom * 2000 / mPreviewHeight - 1000;
        focusLeft = clamp(focusLeft, -1000, 1000);
        focusTop = clamp(focusTop, -1000, 1000);
        focusRight = clamp(focusRight, -1000, 1000);
        focusBottom = clamp(focusBottom, -1000, 1000);
        try {
            Rect focusRect = new Rect(focusLeft, focusTop, focusRight, focusBottom);
            Log.i(TAG, "focusRect: [left,right][right,bottom]=" + focusRect.toShortString());
            // After clamping, a rect lying wholly beyond one edge collapses to zero width or
            // height and is rejected here. For example, left 1400 and right 1500 on a 1280-wide
            // preview map to 1187 and 1343, and both clamp to 1000.
            if (focusLeft < focusRight && focusBottom > focusTop) {//检测聚焦区域
                doFocusArea(new Rect(focusLeft, focusTop, focusRight, focusBottom));
            } else {
                ZQLog.e(TAG, "聚焦区域无效");
            }
        } catch (Exception e) {
            ZQLog.e(TAG, e.getMessage(), e);
        }
    }


    public boolean isFlashOn() {
        // A camera without flash reports no flash mode (null), which reads as off.
        return "torch".equals(mCamera.getParameters().getFlashMode());
    }

    public boolean setFlashOn(boolean isFlashOn) {
        //光照控制
        if (mCamera == null) {
            return false;
        }

        // Every call also resets white balance to auto and counts one torch change, including the
        // flash-off call in resumeScanning.
        try {
            Camera.Parameters p = mCamera.getParameters();

            p.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            // 白平衡，调整亮度
            //AWB_MODE_AUTO = "auto"
            //AWB_MODE_INCANDESCENT = "incandescent" ：白炽灯
            //AWB_MODE_FLUORESCENT = "fluorescent" ：荧光
            //AWB_MODE_WARM_FLUORESCENT = "warm-fluorescent" ：白色荧光灯
            //AWB_MODE_DAYLIGHT = "daylight" // Daylight
            //AWB_MODE_CLOUDY_DAYLIGHT = "cloudy-daylight" // Cloudy
            //AWB_MODE_TWILIGHT = "twilight" // Twilight
            //AWB_MODE_SHADE = "shade" // Shade
            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            ZQLog.i(TAG, "setFlashOn: getMaxZoom=" + p.getMaxZoom());
            mCamera.setParameters(p);
            numManualTorchChange++;
        } catch (RuntimeException re) {
            // RuntimeExceptions indicate some form of a hardware failure.  Log it, but don't throw.
            ZQLog.w(TAG, "Could not set flash mode: " + re);
            return false;
        }

        return true;
    }
    private MediaRecorder mMediaRecorder;
    private void setCameraDisplayOrientation(Camera camera) {
        // From API 21 on, the front camera (id 1) uses 360 minus the sensor orientation, and other
        // ids use (sensor - display rotation + 360) % 360. A back sensor at 90 therefore gives 90
        // at natural rotation and 0 at 90 degrees; older versions always use 90.
        int result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // An id past the last camera reads the info of the last camera instead.
            if(cameraId < Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(cameraId, info);
            }else{
                Camera.getCameraInfo(Camera.getNumberOfCameras()-1, info);
            }
            if (cameraId == 1) {
                result = 360 - info.orientation;
            } else { // back-facing

                int rotation = getRotationalOffset();
                int naturalOrientation = info.orientation;
                Log.d(TAG, "naturalOrientation.cameraOrientation:" + naturalOrientation);
                result = (naturalOrientation - rotation + 360) % 360;
            }
        }else{
            result = 90;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * 相机方向顺时针旋转角度，参考值
     * @return
     */
    public int getRotationalOffset(){
        // Converts the display's Surface rotation constant to degrees; an unknown value stays 0.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay()
                .getRotation();
        int degress = 0;
        switch (rotation){
            case Surface.ROTATION_0:
                degress = 0;
                break;
            case Surface.ROTATION_90:
                degress = 90;
                break;
            case Surface.ROTATION_180:
                degress = 180;
                break;
            case Surface.ROTATION_270:
                degress = 270;
                break;
        }
        return degress;
    }

    /**
     * 关闭相机
     */
    public void endScanning() {
        // Pauses with the flash off only when a camera is held; the buffer is dropped and the
        // recorder released either way.
        if (mCamera != null) {
            pauseScanning(true);
        }
        mPreviewBuffer = null;
        // 构造时建的 MediaRecorder 没有用处，关闭相机时释放
        mMediaRecorder.release();
    }

    /**
     * 打开关闭闪光灯
     */
    public void openCloseLight() {
        // Toggles torch mode through the helpers below, which, unlike setFlashOn, leave white
        // balance alone and let setParameters exceptions reach the caller.
        if (isLightOpen()) {
            closeLight();
        } else {
            openLight();
        }
    }
    public boolean isLightOpen() {
        if (mCamera == null) {
            return false;
        }
        // With no camera held, or a camera without flash (no flash mode), the light reads as off.
        return "torch".equals(mCamera.getParameters().getFlashMode());
    }


    /**
     * 打开闪光灯
     */
    public void openLight() {
        // Does nothing without a held camera.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters paramer = mCamera.getParameters();
        paramer.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(paramer);
    }


    /**
     * 关闭闪光灯
     */
    public void closeLight() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters paramer = mCamera.getParameters();
        paramer.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(paramer);
    }
    /**
     * Bounds x to [min, max]; for example, clamp(1187, -1000, 1000) gives 1000. Assumes min <=
     * max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
