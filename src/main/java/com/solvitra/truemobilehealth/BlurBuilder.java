package com.solvitra.truemobilehealth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes a blurred copy of a bitmap: scaled down, then a box blur along the rows and the columns.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;

    public static Drawable blur(Context context, Bitmap image, float radius) {
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, false);

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, buffer, height, width, width, 1, (int) radius);
        boxBlur(buffer, pixels, width, height, 1, width, (int) radius);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), result);
    }

    /**
     * One pass over {@code lines} lines of {@code length} pixels: each pixel becomes the mean of the
     * 2r+1 pixels around it on its line, the line's end pixels repeated past its ends.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int lineStep, int step, int r) {
        int n = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0;
                for (int k = i - r; k <= i + r; k++) {
                    int p = in[base + Math.min(length - 1, Math.max(0, k)) * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                }
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
            }
        }
    }
}
