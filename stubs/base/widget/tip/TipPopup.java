// Stand-in for the widget library's base.widget.tip.TipPopup (not served): a tip bubble (a layout shown
// in a PopupWindow with an animation style) placed above or below an anchor view; it closes itself
// after the set duration. T is the hosting activity's type.
package base.widget.tip;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class TipPopup<T extends Activity> {
    private final T activity;
    private int styleRes;
    private int durationMs;
    private int layoutRes;
    private PopupWindow window;

    public TipPopup(T activity) {
        this.activity = activity;
    }

    public TipPopup<T> setStyle(int styleRes) {
        this.styleRes = styleRes;
        return this;
    }

    /** Milliseconds until the tip closes itself; 0 keeps it open. */
    public TipPopup<T> setDuration(int durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public TipPopup<T> setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    /**
     * Shows the tip centred on the anchor horizontally (plus xOff): above it with a gap of yOff for
     * Gravity.TOP, else below it.
     */
    public void show(View anchor, int gravity, int xOff, int yOff) {
        if (activity.isFinishing()) {
            return;
        }
        View content = LayoutInflater.from(activity).inflate(layoutRes, null);
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (styleRes != 0) {
            window.setAnimationStyle(styleRes);
        }
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2 + xOff;
        int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                ? location[1] - content.getMeasuredHeight() - yOff
                : location[1] + anchor.getHeight() + yOff;
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (durationMs > 0) {
            final PopupWindow shown = window;
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shown.isShowing() && !activity.isFinishing()) {
                        shown.dismiss();
                    }
                }
            }, durationMs);
        }
    }
}
