package com.zennovan.photoalbum.dutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zennovan.photoalbum.dapplication.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static final int DECODE_MAX_PIXELS = 1280 * 1280;
    private static final int LOAD_MAX_PIXELS = 2048 * 2048;

    /**
     * Decodes a picture file, subsampled to about DECODE_MAX_PIXELS; null if it cannot.
     */
    public static Bitmap decodeFile(String path) {
        return decode(path, DECODE_MAX_PIXELS);
    }

    /**
     * Decodes a picture file for editing, subsampled to about LOAD_MAX_PIXELS; null if it cannot.
     */
    public static Bitmap loadBitmap(String path) {
        return decode(path, LOAD_MAX_PIXELS);
    }

    private static Bitmap decode(String path, int maxPixels) {
        // A null path or one that is not a regular file gives null without decoding.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A non-positive size means the file could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = BitmapSampler.calculateInSampleSize(options, -1, maxPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxSide; null for null.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxSide) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // Returns src itself when it already fits, so the result may be the same object as the
        // input.
        if (w <= maxSide && h <= maxSide) {
            return src;
        }
        // For example, 4000×3000 with maxSide 1280 gives scale 0.32 and 1280×960. max(1, …) keeps
        // a thin side from rounding to 0, e.g. 10000×1 gives 1280×1.
        float scale = (float) maxSide / Math.max(w, h);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    /**
     * Saves the bitmap as a JPEG in the app's image folder; returns its path, or null.
     */
    public static String saveBitmap(Bitmap bitmap, int quality, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(AppConstants.imageDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // A file of the same name is overwritten.
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
