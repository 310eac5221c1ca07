package com.zennovan.photoalbum.dutil;

import android.graphics.BitmapFactory;

public class BitmapSampler {

    /**
     * maxNumOfPixels is compared against an area and minSideLength against each side; -1 disables
     * either. With both -1, the ratio is 1.
     */
    private static int computeRatio(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = maxNumOfPixels == -1 ? 1 :
                (int) Math.ceil(Math.sqrt((w * h) / maxNumOfPixels));
        int upperBound = minSideLength == -1 ? 128 :
                (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        return upperBound < lowerBound ? lowerBound : (maxNumOfPixels == -1 && minSideLength == -1)
                ? 1 : (minSideLength == -1 ? lowerBound : upperBound);
    }

    /**
     * Rounds the computed ratio up to a power of two when it is at most 8,
     * otherwise up to a multiple of 8.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int ratio = computeRatio(options, minSideLength, maxNumOfPixels);
        int sampleSize;
        if (ratio <= 8) {
            sampleSize = 1;
            while (sampleSize < ratio) {
                sampleSize <<= 1;
            }
        } else {
            // Rounds up to the next multiple of 8, e.g. 13 becomes 16; 9 also becomes 16.
            ratio += 7;
            ratio /= 8;
            sampleSize = ratio * 8;
        }
        return sampleSize;
    }
}
