package com.lorvavex.singbus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public final class BitmapHelper {

    /**
     * resolve a bitmap resource to certain pixels
     * @param context current context
     * @param resId resource Id of the bitmap defined in resource file
     * @param dipX desired width in dip
     * @param dipY desired height in dip
     * @return resolved bitmap
     */
    public static Bitmap getBitmap(Context context, int resId, int dipX, int dipY) {
        try {
            Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId);
            Matrix matrix = new Matrix();
            // Target size in pixels; the matrix scales by target over source per axis, e.g. 24 dip
            // at density 3 on a 48 px image gives 72/48 = 1.5.
            float scaleWidth = MetricHelper.dipToPixel(context, dipX);
            float scaleHeight = MetricHelper.dipToPixel(context, dipY);
            matrix.postScale(scaleWidth / decoded.getWidth(), scaleHeight / decoded.getHeight());
            Bitmap resized = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, false);
            // createBitmap may hand back the source itself when no scaling is needed
            if (resized != decoded) {
                decoded.recycle();
            }
            return resized;
        } catch (Exception ex) {
            // Null on any failure, including a resource that decodes to null and then fails on
            // getWidth.
            Logger.error(ex);
        }
        return null;
    }
}
