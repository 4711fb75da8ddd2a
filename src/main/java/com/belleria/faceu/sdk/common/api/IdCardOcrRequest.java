/*
 * Holds the inputs of one ID card OCR call, set through public fields or setters, and maps its
 * comma-separated command string to one of four numeric request types. IDCardOcrAsyncTask reads
 * the order id, the commands, the flags and the bitmaps to build the upload, and uses
 * parseCommands to choose the callback.
 */
package com.belleria.faceu.sdk.common.api;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

public class IdCardOcrRequest {
	public static final int REQUEST_TYPE_ID_CARD_FRONT_DETECT = 1;
	public static final int REQUEST_TYPE_ID_CARD_FRONT_OCR = 2;
	public static final int REQUEST_TYPE_ID_CARD_BACK_DETECT = 3;
	public static final int REQUEST_TYPE_ID_CARD_BACK_OCR = 4;
	
	public static final String COMMAND_ID_CARD_FRONT_DETECT = "id_card_front_detect";
	public static final String COMMAND_ID_CARD_FRONT_OCR = "id_card_front_ocr";
	public static final String COMMAND_ID_CARD_BACK_DETECT = "id_card_back_detect";
	public static final String COMMAND_ID_CARD_BACK_OCR = "id_card_back_ocr";
	
	public String orderId = null;
	public String commands = null;
	/**
	 * Chooses the uploaded images: true sends frontImage and faceImage, false sends backImage.
	 */
	public boolean isFront = false; 
	/**
	 * Sent to the service as the string 1 or 0.
	 */
	public boolean isLastStep = false;
	public Bitmap frontImage = null;
	public Bitmap backImage = null;
	public Bitmap faceImage = null;
	public String cardType = null;
	/**
	 * Starts as an empty string, not null, so getModifyInfo returns a non-null value until it is
	 * set to null.
	 */
	public String modifyInfo = "";

	public static int parseCommands(String requestType) {
		int ret = 0;
		// Splits on commas and trims each item, then picks by fixed priority: front OCR, back OCR,
		// front detect, back detect, and 0 when none matches. For example, " id_card_back_detect ,
		// id_card_back_ocr" gives 4. A null string throws NullPointerException.
		String[] types = requestType.trim().split(",");
		for(int i=0; i < types.length; i++) {
			types[i] = types[i].trim();
		}
		List<String> typeList = Arrays.asList(types);
		if(typeList.contains(COMMAND_ID_CARD_FRONT_OCR)) {
			ret = REQUEST_TYPE_ID_CARD_FRONT_OCR;
		}else if(typeList.contains(COMMAND_ID_CARD_BACK_OCR)) {
			ret = REQUEST_TYPE_ID_CARD_BACK_OCR;
		}else if(typeList.contains(COMMAND_ID_CARD_FRONT_DETECT)) {
			ret = REQUEST_TYPE_ID_CARD_FRONT_DETECT;
		}else if(typeList.contains(COMMAND_ID_CARD_BACK_DETECT)) {
			ret = REQUEST_TYPE_ID_CARD_BACK_DETECT;
		}
		return ret;
	}
    
	public String getModifyInfo() {
		return modifyInfo;
	}

	public void setModifyInfo(String modifyInfo) {
		this.modifyInfo = modifyInfo;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public void setCommands(String commands) {
		this.commands = commands;
	}
	
	public void setFront(boolean isFront) {
		this.isFront = isFront;
	}
	
	public void setFrontImage(Bitmap frontImage) {
		this.frontImage = frontImage;
	}
	
	public void setBackImage(Bitmap backImage) {
		this.backImage = backImage;
	}
	
	public void setFaceImage(Bitmap faceImage) {
		this.faceImage = faceImage;
	}
	
	public void setLastStep(boolean isLastStep) {
		this.isLastStep = isLastStep;
	}
	
	public Bitmap getFrontImage() {
		return frontImage;
	}
	
	public Bitmap getFaceImage() {
		return faceImage;
	}
	
	public Bitmap getBackImage() {
		return backImage;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	
	@Override
	public String toString() {
		// Shows only the text fields and the two flags; the bitmaps and modifyInfo are left out.
		final StringBuilder sb = new StringBuilder("IdCardOcrRequest{");
		sb.append("orderId=").append(orderId);
		sb.append(", commands=").append(commands);
		sb.append(", cardType=").append(cardType);
		sb.append(", isFront=").append(isFront?"true":"false");
		sb.append(", isLastStep=").append(isLastStep?"true":"false");
		sb.append('}');
		return sb.toString();
	}
}
