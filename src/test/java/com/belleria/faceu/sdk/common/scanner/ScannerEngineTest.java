package com.belleria.faceu.sdk.common.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.FaceLiveness;
import com.belleria.faceu.sdk.common.IDCardOCR;
import com.belleria.faceu.sdk.common.model.DetectionInfo;
import com.belleria.faceu.sdk.common.model.FaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerEngineTest {

    /** NV21 frame, dark (luma 30) and grey, with a block of luma y at (l,t) of w x h. */
    static byte[] frame(byte[] f, int width, int l, int t, int w, int h, int y) {
        for (int j = t; j < t + h; j++) {
            Arrays.fill(f, j * width + l, j * width + l + w, (byte) y);
        }
        return f;
    }

    static byte[] blank(int width, int height) {
        byte[] f = new byte[width * height * 3 / 2];
        Arrays.fill(f, 0, width * height, (byte) 30);
        Arrays.fill(f, width * height, f.length, (byte) 128);
        return f;
    }

    @Test
    public void faceActionDoneAndOppositeIsWrong() throws Exception {
        FaceLiveness engine = new FaceLiveness();
        FaceInfo info = new FaceInfo();
        engine.setType(2); // 向左：中心左移 >= 1/4 框宽
        assertEquals(0, engine.faceDetect(frame(blank(640, 480), 640, 260, 180, 120, 120, 220), 640, 480, info, true));
        assertTrue(info.hasFace);
        assertEquals(260, info.faceX);
        assertEquals(120, info.faceSize);
        assertEquals(1, engine.faceDetect(frame(blank(640, 480), 640, 220, 180, 120, 120, 220), 640, 480, info, true));
        engine.setType(2); // 以设置动作前最后一帧为起点，反向(右移)为错误动作
        assertEquals(-1, engine.faceDetect(frame(blank(640, 480), 640, 260, 180, 120, 120, 220), 640, 480, info, true));
    }

    @Test
    public void cardAndFaceCropsFound() {
        final Bitmap[] crops = new Bitmap[2];
        IDCardOCR ocr = new IDCardOCR();
        ocr.setOcrDetectListener(new IDCardOCR.OcrDetectListener() {
            @Override
            public boolean detectSuccess(int errCode, Bitmap card, Bitmap face, float b, float e, float l) {
                crops[0] = card;
                crops[1] = face;
                return true;
            }

            @Override
            public void detectScore(float b, float e, float l) {
            }
        });
        byte[] f = frame(blank(1280, 720), 1280, 320, 160, 640, 400, 230);
        frame(f, 1280, 800, 220, 120, 150, 60); // 头像在证件右侧
        assertTrue(ocr.internationIdCardDetect(f, 1280, 720, new DetectionInfo(), Bitmap.Config.ARGB_8888));
        assertEquals(640, crops[0].getWidth());
        assertEquals(400, crops[0].getHeight());
        assertEquals(120, crops[1].getWidth());
        assertEquals(150, crops[1].getHeight());
    }
}
