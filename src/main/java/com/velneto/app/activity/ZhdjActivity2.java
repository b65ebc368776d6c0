/*
 * Shows four web pages, one per bottom tab, in a pager whose page is changed here only by the tab
 * listener set in bindEvents. initData must run before initViews and bindEvents, because it looks
 * up the tab layout, pager and back view that those methods use. initViews builds the fragments
 * and the tab entries in the same index order, so tab position i shows fragment i. The back key
 * sends the user to the home screen instead of closing this screen, and the back view opens
 * MineActivity.
 */
package com.velneto.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.adapter.TabPagerAdapter;
import com.velneto.app.bean.TabEntity;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.fragment.WebViewFrag;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.util.AppUtil;
import com.velneto.app.widget.MyViewPager;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ZhdjActivity2 extends BaseMvpActivity implements View.OnClickListener {

    private CommonTabLayout tabLayout;
    private MyViewPager viewPager;
    private TextView backView;

    /**
     * Titles, unselected icons and selected icons are matched by index, so all three arrays must
     * keep the same length and order. The loop in initViews reads titles.length entries from each
     * one.
     */
    private String[] titles = {"新闻", "活动", "应用", "通知"};
    private int[] unselectIcons = {R.mipmap.icon_news_unselect, R.mipmap.icon_activity_unselect,
        R.mipmap.icon_app_unselect, R.mipmap.icon_notice_unselect};
    private int[] selectIcons = {R.mipmap.icon_news_select, R.mipmap.icon_activity_select,
        R.mipmap.icon_app_select, R.mipmap.icon_notice_select};
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

    /**
     * Holds one WebViewFrag per tab, in the same order as titles, and is handed to the pager
     * adapter.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public BasePresenter createPresenter() {
        // Returns the fresh DefaultPresenter that goBack builds.
        return goBack();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zhdj);
        tabLayout = (CommonTabLayout) findViewById(R.id.tablayout);
        viewPager = (MyViewPager) findViewById(R.id.vp);
        // Page changes here come from the tab listener in bindEvents.
        viewPager.setNoScroll(true);

        backView = getBackView();
        backView.setVisibility(View.VISIBLE);
        backView.setText("");
        backView.setBackgroundResource(R.drawable.persion_selector);
        // TextView.setHeight takes pixels, so this is 20 px on every screen density.
        backView.setHeight(20);
    }

    @Override
    protected void initViews() {

        // Each URL comes from the shared UrlBean instance. The add order (news, activity, app,
        // notice) must match titles.
        fragments.add(WebViewFrag.newInstance(UrlBean.getInstance().tab_news()));
        fragments.add(WebViewFrag.newInstance(UrlBean.getInstance().tab_activity()));
        fragments.add(WebViewFrag.newInstance(UrlBean.getInstance().tab_app()));
        fragments.add(WebViewFrag.newInstance(UrlBean.getInstance().tab_notice()));

        for (int i=0; i < titles.length; i++) {
            tabEntities.add(new TabEntity(titles[i], selectIcons[i], unselectIcons[i]));
        }

        tabLayout.setTabData(tabEntities);

        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, titles));
        viewPager.setOffscreenPageLimit(1);

        openAppSettings();
    }

    /**
     * No time zone is set, so parsing uses the device's default zone and a parsed day starts at
     * local midnight.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    // Shows the hint dialog for four seconds as long as the fixed date has not passed.
    private void openAppSettings() {
        // Stays 0 if parsing fails. The current time is always later than 0, so the dialog is then
        // skipped.
        long deadline=0;
        try {
            deadline = dateFormat.parse("2018/07/29").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Because the check uses <=, the dialog still shows at the exact deadline instant.
        if (System.currentTimeMillis()<=deadline){
            final Dialog dialog=new Dialog(this,R.style.customDialog);
            dialog.setContentView(R.layout.hint_dialog_layout);
            dialog.show();
            // The Handler is created on the thread running this method and dismisses the dialog
            // 4000 ms after it is shown.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            }, 4000);
        }
    }

    @Override
    protected void bindEvents() {
        backView.setOnClickListener(this);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab position and pager index are the same number because tabs and fragments were
                // added in the same order. Reselecting a tab does nothing.
                viewPager.setCurrentItem(position);
            }
            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    public DefaultPresenter goBack(){
        return new DefaultPresenter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key launches the home screen and returns true, which skips the default handling
        // that would finish this activity. Every other key goes to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent i= new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.toolbar_back:
                // Only a view with id toolbar_back reacts. Clicks from any other view are ignored.
                AppUtil.startActivity(this, MineActivity.class);
                break;
        }
    }

}
