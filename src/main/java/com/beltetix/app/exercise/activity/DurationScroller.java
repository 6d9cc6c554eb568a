/*
 * Scroller that ignores any duration passed to startScroll and always uses its own duration field,
 * 1500 ms unless setDuration changes it before the scroll starts.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 使用固定滑动持续时间的Scroller
 */
public class DurationScroller extends Scroller {
    //滑动持续时间
    private int duration = 1500;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is discarded, so a caller asking for 300 ms still gets the fixed
        // field value.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    /**
     * 设置scroll持续时间
     *
     * @param duration 持续时间
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
