/*
 * Builds a recognition result from a server JSON object by reflection: every non-static field
 * declared in InternationIDCardText receives the JSON string stored under the same key. The two
 * bitmaps are set afterwards through setters.
 */
package com.belleria.faceu.sdk.common.internation.modle;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 国际版证件识别结果：服务端 data 里的文字字段（键名同字段名，缺省为空串）加证件和人像图片。
 */
public class InternationIDCardInfo extends InternationIDCardText {

    /**
     * Transient, so serializing the inherited text fields leaves the images out.
     */
    private transient Bitmap cardImage;
    private transient Bitmap faceImage;

    public static InternationIDCardInfo fromJson(JSONObject data) {
        InternationIDCardInfo info = new InternationIDCardInfo();
        try {
            // Only fields declared on the parent class are read, so a field added to this subclass
            // would not be filled; optString turns non-string JSON values into their text and
            // gives "" for absent keys.
            for (Field field : InternationIDCardText.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(info, data.optString(field.getName(), ""));
                }
            }
        } catch (IllegalAccessException e) {
            // setAccessible(true) runs just before this, and any IllegalAccessException is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return info;
    }

    public Bitmap getCardImage() {
        return cardImage;
    }

    public void setCardImage(Bitmap cardImage) {
        this.cardImage = cardImage;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }
}
