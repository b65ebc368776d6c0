/*
 * Stand-in for the FlycoTabLayout library (com.flyco.tablayout), which no registry reachable here
 * serves: a row of tabs, one per page title of a ViewPager, each with an unread-count badge.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SlidingTabLayout extends LinearLayout {
    private final List<TextView> titles = new ArrayList<>();
    private final List<TextView> badges = new ArrayList<>();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Call after the pager's adapter is set. A click moves the pager; a page change marks its tab. */
    public void setViewPager(final ViewPager viewPager) {
        removeAllViews();
        titles.clear();
        badges.clear();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setGravity(Gravity.CENTER);
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            tab.addView(title);
            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(8, 0, 8, 0);
            GradientDrawable dot = new GradientDrawable();
            dot.setColor(Color.RED);
            dot.setCornerRadius(100);
            badge.setBackground(dot);
            badge.setVisibility(GONE);
            tab.addView(badge);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles.add(title);
            badges.add(badge);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        markTab(viewPager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            getChildAt(i).setSelected(i == position);
        }
    }

    /** Shows count on the badge of the tab at position. */
    public void showMsg(int position, int count) {
        TextView badge = badges.get(position);
        badge.setText(String.valueOf(count));
        badge.setVisibility(VISIBLE);
    }

    public void hideMsg(int position) {
        badges.get(position).setVisibility(GONE);
    }

    /** Places the badge leftPadding px right of the title and bottomPadding px higher up. */
    public void setMsgMargin(int position, int leftPadding, int bottomPadding) {
        LayoutParams lp = (LayoutParams) badges.get(position).getLayoutParams();
        lp.leftMargin = leftPadding;
        lp.bottomMargin = bottomPadding;
        badges.get(position).setLayoutParams(lp);
    }
}
