/*
 * Gives each RecyclerView item 6 px of inset on the left and right, and 24 px above it.
 */
package com.velneto.app.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left  = 6;  //设置左间隔6px
        outRect.right = 6;  //设置右间隔6px
        int position = parent.getChildAdapterPosition(view); //获取当前item的position
        // -1 is RecyclerView.NO_POSITION, for example for a view being removed; such views get no
        // top gap.
        if(position!=-1) {
            outRect.top = 24;//设置上间隔24px
        }
    }
}
