/*
 * Stand-in for the android-viewbadger library (com.readystatesoftware.viewbadger), which no
 * registry reachable here serves: a small TextView drawn over the top right corner of a target view.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private final View target;
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setVisibility(GONE);
    }

    /** Distances in px from the target's right and top edges. */
    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
    }

    /**
     * The first call puts a FrameLayout in the target's place in its parent (same index and layout
     * params), holding the target and, above it, this badge at top|right.
     */
    public void show() {
        if (getParent() == null) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            parent.addView(frame, index, lp);
            frame.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        FrameLayout.LayoutParams badgeLp = (FrameLayout.LayoutParams) getLayoutParams();
        badgeLp.rightMargin = horizontalMargin;
        badgeLp.topMargin = verticalMargin;
        setLayoutParams(badgeLp);
        setVisibility(VISIBLE);
    }
}
