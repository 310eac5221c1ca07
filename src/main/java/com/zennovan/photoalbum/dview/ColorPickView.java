/*
 * Draws a circular color wheel bitmap inside a square whose side is twice the radius attribute,
 * adds a handle dot, and reports the pixel color under the handle as the user drags. The two
 * attribute constructors read the wheel radius, handle radius and handle color, then init decodes
 * and scales the wheel and places the handle at its center. While the finger is within radius
 * minus handle radius, the handle follows it; otherwise the handle is clamped onto that circle
 * along the same angle. After each move or release, the listener set through
 * setOnColorChangedListener receives bitmap.getPixel at the handle position.
 */
package com.zennovan.photoalbum.dview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zennovan.photoalbum.R;

/**
 * 颜色选取View
 *
 */
public class ColorPickView extends View {
	/**
	 * Callback interface for selecting a color.
	 */
	public interface OnColorChangedListener {

		void onColorChanged(int color);

	}

	private Bitmap bitmap;
	private Point center;
	private OnColorChangedListener colorListener;
	private int distance;
	private int handleColor;
	private Paint handlePaint;
	private Point handlePosition;
	private int handleRadius;
	private int radius;
	private Context context;
	private Paint bitmapPaint;

	public ColorPickView(Context context) {
		super(context);
	}

	public ColorPickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.readAttributes(attrs);
	}

	public ColorPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.readAttributes(attrs);
	}

	/**
	 * Projects point onto the circle around centerPosition along the same direction; for center
	 * (100,100), point (300,100) and radius 90, the angle is 0 and the result is (190,100).
	 */
	public static Point getPointOnCircle(Point centerPosition, Point point,
			int radius) {
		float angleBetweenObjects = angleBetween(centerPosition, point);
		return new Point(
				centerPosition.x + (int) (radius * Math
						.cos(angleBetweenObjects)), centerPosition.y
						+ (int) (radius * Math.sin(angleBetweenObjects)));
	}

	/**
	 * The Euclidean distance is truncated to an int.
	 */
	public static int distance(float cx, float cy, float ex, float ey) {
		return (int) Math.sqrt(Math.pow(cx - ex, 2) + Math.pow(cy - ey, 2));
	}

	public static float angleBetween(Point centerPosition, Point point) {
		float distanceX = point.x - centerPosition.x;
		float distanceY = point.y - centerPosition.y;
		float distanceC = (float) Math.sqrt(distanceX * distanceX + distanceY
				* distanceY);
		// acos only yields 0 to π from the x share, so the sign comes from whether the point lies
		// above the center (screen y grows downward), giving a range of -π to π.
		float angle = (float) Math.acos(distanceX / distanceC);
		return (point.y < centerPosition.y ? -1 : 1) * angle;
	}

	private void bindAttributes(TypedArray typedArray) {
		// Falls back to 100 px, 10 px and white when the attributes are absent.
		this.radius = typedArray.getDimensionPixelOffset(R.styleable.color_picker_cpWheelRadius, 100);
		this.handleRadius = typedArray.getDimensionPixelOffset(R.styleable.color_picker_cpHandleRadius, 10);
		this.handleColor = typedArray.getColor(R.styleable.color_picker_cpHandleColor, Color.WHITE);
	}

	private void init() {
		this.bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.color_picker_wheel);
		// Scaling to exactly 2r by 2r makes view coordinates equal bitmap pixel coordinates, with
		// the center at (radius, radius).
		this.bitmap = Bitmap.createScaledBitmap(this.bitmap, this.radius * 2,
				this.radius * 2, false);
		this.center = new Point(this.radius, this.radius);
		this.handlePosition = new Point(this.center);

		this.bitmapPaint = new Paint();
		this.bitmapPaint.setAntiAlias(true);

		this.handlePaint = new Paint();
		this.handlePaint.setColor(this.handleColor);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, this.bitmapPaint);
		canvas.drawCircle(this.handlePosition.x, this.handlePosition.y,
				this.handleRadius, this.handlePaint);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always asks for a 2r square.
		this.setMeasuredDimension(this.radius * 2, this.radius * 2);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.distance = distance(event.getX(), event.getY(),
					this.center.x, this.center.y);
			// A touch down inside the inner circle falls through to redraw, while one outside
			// returns at once; both consume the gesture, so later moves still arrive, and no color
			// is reported on touch down.
			if (this.distance <= this.radius - this.handleRadius) {
				break;
			}

			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			this.distance = distance(event.getX(), event.getY(),
					this.center.x, this.center.y);
			if (this.distance <= this.radius - this.handleRadius) {
				this.handlePosition.set((int) event.getX(),
						(int) event.getY());
			} else {
				// With radius 100 and handle radius 10, a touch at (250,100) is 150 from the
				// center, more than 90, so the handle goes to (190,100) and the dot stays fully on
				// the wheel.
				this.handlePosition = getPointOnCircle(this.center,
						new Point((int) event.getX(), (int) event.getY()),
						this.radius - this.handleRadius);
			}

			// The clamp keeps the handle inside the 2r-wide bitmap, so getPixel receives
			// coordinates within its bounds.
			this.colorListener
					.onColorChanged(this.bitmap.getPixel(this.handlePosition.x,
							this.handlePosition.y));
		}

		this.invalidate();
		return true;
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = this.context.obtainStyledAttributes(attrs,
				R.styleable.color_picker);

		try {
			this.bindAttributes(typedArray);
		} finally {
			// Recycling in finally returns the typed array even if reading an attribute throws.
			typedArray.recycle();
		}

		this.init();
	}

	public void setOnColorChangedListener(
			OnColorChangedListener colorListener) {
		this.colorListener = colorListener;
	}

}
