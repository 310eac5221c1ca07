package com.zennovan.photoalbum.data;

/**
 * One launcher disguise: the activity-alias that shows it, its label and its icon.
 */
public class ChangeAppInfo {
    /**
     * No setters, so an entry never changes after construction.
     */
    private String activityClassName;
    private String label;
    /**
     * A drawable resource id that goes straight to ImageView.setImageResource.
     */
    private int iconRes;

    public ChangeAppInfo(String activityClassName, String label, int iconRes) {
        this.activityClassName = activityClassName;
        this.label = label;
        this.iconRes = iconRes;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }
}
