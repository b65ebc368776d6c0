/*
 * Adds a pull-to-refresh header and a tap-to-load-more footer to a ListView. Dragging down at the
 * top grows the header's height; releasing past the threshold starts a refresh and calls
 * onRefresh, and otherwise the header collapses. The mRefreshing and mLoading flags block repeat
 * requests until the caller ends them with stopRefresh or stopLoadMore. The footer shows only
 * after setPullLoadEnable(true).
 */
package com.velneto.app.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击底部加载更多的ListView。头部占第0行，数据第n项在第n+1行
 */
public class XListView extends ListView {

    /**
     * Drag damping: the header grows by the finger's movement divided by this value, so an 18px
     * drag adds 10px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    private static final String FOOTER_HINT = "查看更多";

    private OnXListViewListener mListener;
    private TextView mHeaderText;
    private int mHeaderHeight;
    private boolean mRefreshing;
    private String mRefreshTime;
    private float mLastY = -1;

    private TextView mFooterText;
    private boolean mEnablePullLoad;
    private boolean mLoading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        // The release threshold is 60dp, six times the 10dp padding unit; at density 3 that is
        // 180px.
        mHeaderHeight = pad * 6;

        LinearLayout header = new LinearLayout(context);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        // The header text starts at height 0, so the header row is invisible until a drag grows
        // it. Its LayoutParams height is what getHeaderHeight and setHeaderHeight read and write.
        header.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        mFooterText = new TextView(context);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setPadding(pad, pad, pad, pad);
        mFooterText.setText(FOOTER_HINT);
        mFooterText.setVisibility(GONE);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while disabled or during a load are ignored. mLoading stays true until
                // stopLoadMore or setPullLoadEnable resets it.
                if (mEnablePullLoad && !mLoading) {
                    mLoading = true;
                    mFooterText.setText("正在加载...");
                    if (mListener != null) {
                        mListener.onLoadMore();
                    }
                }
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(OnXListViewListener listener) {
        mListener = listener;
    }

    public boolean getMEnablePullLoad() {
        return mEnablePullLoad;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mLoading = false;
        mFooterText.setText(FOOTER_HINT);
        mFooterText.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterText.setText(FOOTER_HINT);
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        updateHeaderText();
    }

    public void setLoadMoreHint(String hint) {
        mFooterText.setText(hint);
    }

    private int getHeaderHeight() {
        return mHeaderText.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Negative heights from upward drags are clamped to 0. The text is refreshed because the
        // hint depends on the new height.
        mHeaderText.getLayoutParams().height = Math.max(0, height);
        mHeaderText.requestLayout();
        updateHeaderText();
    }

    private void updateHeaderText() {
        String hint;
        if (mRefreshing) {
            hint = "正在刷新...";
        } else if (getHeaderHeight() > mHeaderHeight) {
            hint = "松开刷新数据";
        } else {
            hint = "下拉刷新";
        }
        if (mRefreshTime != null && mRefreshTime.length() > 0) {
            hint += "\n最后更新：" + mRefreshTime;
        }
        mHeaderText.setText(hint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // mLastY is -1 after a finished gesture or when no ACTION_DOWN was seen here, so
                // the first move only records a position and gives a zero delta.
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The drag feeds the header only while not refreshing and with the header row
                // visible, and only when the header is already open or the finger moves down;
                // upward moves then shrink it. Returning true keeps ListView from also scrolling,
                // and setSelection(0) pins the top.
                if (!mRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // Example: with a 180px threshold, releasing at 200px starts a refresh and settles
                // the header at 180px, while releasing at 120px collapses it.
                if (!mRefreshing && getHeaderHeight() > 0) {
                    if (getHeaderHeight() > mHeaderHeight) {
                        mRefreshing = true;
                        setHeaderHeight(mHeaderHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                    // 下拉过，不当作点击
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
