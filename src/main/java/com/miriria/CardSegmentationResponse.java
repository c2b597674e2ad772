/*
 * Holds what one segmentation run produced: a success or failure code, the cropped bitmaps,
 * recognized text and a card type. Each field is set and read through its own setter and getter,
 * and nothing here checks the values or relates them to one another.
 */
package com.miriria;

import android.graphics.Bitmap;

import com.facebook.react.bridge.WritableArray;

/** The result that CardSegmentation hands to its TaskDelegate. */
public class CardSegmentationResponse {
    private ErrorCode errorCode;
    private Bitmap[] bitmaps;
    /**
     * Starts as two empty slots, each null until filled, and setTextArrays replaces the whole
     * array rather than filling these slots.
     */
    private WritableArray[] textArrays = new WritableArray[2];
    private String cardType;

    public ErrorCode getErrorCode() { return errorCode; }
    public void setErrorCode(ErrorCode errorCode) { this.errorCode = errorCode; }

    public Bitmap[] getBitmaps() { return bitmaps; }
    public void setBitmaps(Bitmap[] bitmaps) { this.bitmaps = bitmaps; }

    public WritableArray[] getTextArrays() { return textArrays; }
    public void setTextArrays(WritableArray[] textArrays) { this.textArrays = textArrays; }

    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
}
