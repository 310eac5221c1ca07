package com.zennovan.photoalbum.dutil;

import android.graphics.BitmapFactory;

public class BitmapSampler {

    /**
     * reqHeight is compared against an area and reqWidth against each side; -1 disables either.
     * With both -1, the ratio is 1.
     */
    private static int computeRatio(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        double w = options.outWidth;
        double h = options.outHeight;
        int maxScale = reqHeight == -1 ? 1 :
                (int) Math.ceil(Math.sqrt((w * h) / reqHeight));
        int minScale = reqWidth == -1 ? 128 :
                (int) Math.min(Math.floor(w / reqWidth), Math.floor(h / reqWidth));
        int ratio = minScale < maxScale ? maxScale : (reqHeight == -1 && reqWidth == -1)
                ? 1 : (reqWidth == -1 ? maxScale : minScale);
        return ratio;
    }

    /**
     * Rounds the computed ratio up to a power of two when it is at most 8,
     * otherwise up to a multiple of 8.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int ratio = computeRatio(options, reqWidth, reqHeight);
        int n;
        if (ratio <= 8) {
            n = 1;
            while (n < ratio) {
                n <<= 1;
            }
        } else {
            // Rounds up to the next multiple of 8, e.g. 13 becomes 16; 9 also becomes 16.
            ratio += 7;
            ratio /= 8;
            n = ratio * 8;;
        }
        return n;
    }
}
