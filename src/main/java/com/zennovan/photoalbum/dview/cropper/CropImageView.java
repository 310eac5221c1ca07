/*
 * Keeps two rectangles in view coordinates: imageRect, where the picture is fitted and centred,
 * and cropRect, the box the user moves or resizes inside it. layoutRects computes both lazily when
 * called from onDraw, ACTION_DOWN and getCropImage, and recomputes only when the view size changes
 * or setDrawable resets laidOutWidth. Touch handling keeps the box inside imageRect and keeps the
 * cropHeight/cropWidth ratio. getCropImage maps the box back to bitmap pixels using the bitmap
 * width divided by the imageRect width.
 */
package com.zennovan.photoalbum.dview.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop box of a fixed aspect ratio on top. Dragging
 * inside the box moves it, dragging its lower right corner resizes it; getCropImage cuts the
 * boxed part out of the full-size bitmap.
 */
public class CropImageView extends View {
    private Drawable drawable;
    private int cropWidth;
    private int cropHeight;
    /** Where the picture is drawn, in view coordinates. */
    private final RectF imageRect = new RectF();
    /** The crop box, in view coordinates. */
    private final RectF cropRect = new RectF();
    /**
     * -1 means no layout has been done yet.
     */
    private int laidOutWidth = -1;
    private int laidOutHeight = -1;

    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 24dp and 48dp converted to pixels: the reach of the corner grab, and the lower bound on the
     * box width before it is clipped to the picture.
     */
    private final float touchSlop;
    private final float minSize;

    private static final int NONE = 0, MOVE = 1, RESIZE = 2;
    private int touchMode = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        minSize = 48 * density;
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
    }

    /**
     * Sets the picture and the crop box size (its aspect ratio is kept when resizing).
     */
    public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
        this.drawable = drawable;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        // Resetting the width alone is enough, since layoutRects skips only when both width and
        // height match.
        laidOutWidth = -1;
        invalidate();
    }

    /** Fits the picture into the view and centres the crop box on it (once per size/picture). */
    private void layoutRects() {
        int w = getWidth();
        int h = getHeight();
        if (drawable == null || (w == laidOutWidth && h == laidOutHeight)) {
            return;
        }
        laidOutWidth = w;
        laidOutHeight = h;
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            // Not laid out yet: work in the picture's own pixels.
            w = (int) dw;
            h = (int) dh;
        }
        // Fit-inside scale: a 1000x500 picture in a 400x400 view gives min(0.4, 0.8)=0.4, so
        // imageRect is 400x200 with its top at 100.
        float scale = Math.min(w / dw, h / dh);
        float left = (w - dw * scale) / 2f;
        float top = (h - dh * scale) / 2f;
        imageRect.set(left, top, left + dw * scale, top + dh * scale);
        // The box is only ever shrunk, never enlarged: a 300x300 box in that 400x200 imageRect
        // gets min(1, 1.33, 0.67)=0.67, so it becomes 200x200, centred on the picture.
        float boxScale = Math.min(1f, Math.min(imageRect.width() / cropWidth, imageRect.height() / cropHeight));
        float bw = cropWidth * boxScale;
        float bh = cropHeight * boxScale;
        cropRect.set(imageRect.centerX() - bw / 2f, imageRect.centerY() - bh / 2f,
                imageRect.centerX() + bw / 2f, imageRect.centerY() + bh / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null) {
            return;
        }
        layoutRects();
        drawable.setBounds((int) imageRect.left, (int) imageRect.top, (int) imageRect.right, (int) imageRect.bottom);
        drawable.draw(canvas);
        // Four shade rectangles cover everything outside the box: full-width bands above and below
        // it, then left and right strips at the box's height.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawable == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Layout is ensured here because a touch may arrive before the first draw.
                layoutRects();
                // The corner test comes first, so a press near the lower right corner resizes even
                // though it is also inside the box.
                if (Math.abs(x - cropRect.right) < touchSlop && Math.abs(y - cropRect.bottom) < touchSlop) {
                    touchMode = RESIZE;
                } else if (cropRect.contains(x, y)) {
                    touchMode = MOVE;
                } else {
                    touchMode = NONE;
                }
                lastX = x;
                lastY = y;
                // Returning false for a press outside the box declines the gesture, so no MOVE
                // events for it reach this view.
                return touchMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOVE) {
                    // The step is clamped so the box stays within imageRect: with 10px between the
                    // box and the picture's right edge, a 30px drag moves it only 10px.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(x - lastX, imageRect.right - cropRect.right));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(y - lastY, imageRect.bottom - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else if (touchMode == RESIZE) {
                    // Width is the free value and height follows it through the ratio. The width
                    // is capped by the picture's right edge and by the room below the box divided
                    // by the ratio; with ratio 1 and 120px of room below, the width is at most
                    // 120.
                    float ratio = (float) cropHeight / cropWidth;
                    float width = Math.max(minSize, x - cropRect.left);
                    width = Math.min(width, imageRect.right - cropRect.left);
                    width = Math.min(width, (imageRect.bottom - cropRect.top) / ratio);
                    cropRect.right = cropRect.left + width;
                    cropRect.bottom = cropRect.top + width * ratio;
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and every other action end the gesture.
                touchMode = NONE;
                return true;
        }
    }

    /**
     * Cuts the boxed part out of the full-size picture; null when there is no bitmap.
     * Only reads state, so it may run on a worker thread.
     */
    public Bitmap getCropImage() {
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        layoutRects();
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        // One factor serves both axes because imageRect keeps the picture's aspect ratio. A
        // 2000px-wide bitmap shown 400px wide gives 5, so a box edge 40px right of imageRect.left
        // maps to bitmap column 200.
        float scale = source.getWidth() / imageRect.width();
        Rect area = new Rect(Math.round((cropRect.left - imageRect.left) * scale),
                Math.round((cropRect.top - imageRect.top) * scale),
                Math.round((cropRect.right - imageRect.left) * scale),
                Math.round((cropRect.bottom - imageRect.top) * scale));
        // Rounding can push the area past the bitmap, so it is clipped to the bitmap bounds; if
        // nothing is left after clipping, the result is null.
        if (!area.intersect(0, 0, source.getWidth(), source.getHeight()) || area.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
    }
}
