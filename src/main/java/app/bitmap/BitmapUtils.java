/*
 * Two independent static bitmap helpers. One crops a region out of a bitmap. The other produces a
 * blurred copy through RenderScript's intrinsic blur. The blurred result is returned at one tenth
 * of the input's size, not at the original size, so callers that need full size must scale it back
 * up.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.Nullable;

import app.log.LogConfig;

public final class BitmapUtils {
    /**
     * Sets the size of blurBitmap's output; for example, a 1080x1920 input gives a 108x192 blurred
     * bitmap, with Math.round applied to each side.
     */
    public static final Float SCALE_FACTOR = 0.1f;
    /**
     * ScriptIntrinsicBlur accepts radii up to 25, so this is the strongest blur available, and it
     * is applied to the already downscaled image.
     */
    public static final Float BLUR_RADIUS = 25.0f;

    /**
     * Crop bitmap.
     */
    @Nullable
    public static Bitmap cropBitmap(@Nullable Bitmap bitmap, int x, int y, int width, int height) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        // Room left from the crop origin to the right and bottom edges; for example, w=1000, x=200
        // and width=900 give newW=800, so the crop width becomes 800.
        int newW = w - x;
        int newH = h - y;
        // Clamp the crop size to the bitmap bounds.
        width = Math.min(newW, width);
        height = Math.min(newH, height);
        if (newW < width || newH < height) {
            LogConfig.Logger.error("cropBitmap failed!!! w-x=" + newW + ", width = " + width + "; h-y=" + newH + ", height = " + height);
            return null;
        }
        LogConfig.Logger.info("cropBitmap, x = " + x + ", y = " + y + ", width = " + width + ", height = " + height);
        return Bitmap.createBitmap(bitmap, x, y, width, height, null, false);
    }

    /**
     * Blur bitmap.
     * <p>
     * 使用scaleFactor 去调整 bitmap 大小，返回的是缩小后尺寸的模糊 bitmap
     */
    @Nullable
    public static Bitmap blurBitmap(@Nullable Context context, @Nullable Bitmap bitmap) {
        if (bitmap == null || context == null) {
            return null;
        }

        // Scale down and blur the input bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * SCALE_FACTOR),
                Math.round(bitmap.getHeight() * SCALE_FACTOR),
                false);
        // res starts as a copy of the scaled bitmap and serves as the buffer the blur writes into.
        Bitmap res = Bitmap.createBitmap(scaled);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation inputAllocation = Allocation.createFromBitmap(rs, scaled);
        Allocation outputAllocation = Allocation.createFromBitmap(rs, res);
        script.setRadius(BLUR_RADIUS);
        script.setInput(inputAllocation);
        script.forEach(outputAllocation);

        // Copy the output to the blurred bitmap
        outputAllocation.copyTo(res);
        // The RenderScript objects are released explicitly once the result has been copied into
        // res.
        inputAllocation.destroy();
        outputAllocation.destroy();
        script.destroy();
        rs.destroy();
        // Bitmap.createBitmap(Bitmap) may hand back its source object, so scaled is recycled only
        // when it is a separate bitmap; otherwise the returned result would be recycled.
        if (scaled != res) {
            scaled.recycle();
        }
        return res;
    }
}
