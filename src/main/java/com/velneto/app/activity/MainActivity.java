/*
 * Main screen that combines three tab fragments in a ViewPager, a side drawer menu, a top
 * advertising banner and advertising dialogs. initData sets the layout, finds the views and starts
 * the apps and advertising requests; initViews needs those views, builds the tabs, drawer toggle
 * and menu, then requests points, system config, permissions and the message list. Every request
 * except the personal-center authorization replies through MainResponseHandler. It switches on the
 * request id to parse ads, cache raw JSON in PreferenceStore, pick the default tab or show points.
 * Granting the permissions triggers the device-info upload, and the drawer's first item runs the
 * authorization flow.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.adapter.MenuAdapter;
import com.velneto.app.adapter.TabPagerAdapter;
import com.velneto.app.bean.AdvertisemenDto;
import com.velneto.app.bean.IntegralDto;
import com.velneto.app.bean.MenuItemDto;
import com.velneto.app.bean.MobileLoginLogDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.fragment.ActivityFrag;
import com.velneto.app.fragment.AdvertiseDialogFragment;
import com.velneto.app.fragment.AppsFrag;
import com.velneto.app.fragment.MessageFrag;
import com.velneto.app.fragment.TopAdsFragment;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.logic.BusLogic;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.ImageUtil;
import com.velneto.app.util.ImageloaderUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.view.CircleImageView;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the drawer menu's item click listener and as MessageFrag's unread-count listener, which
 * puts a badge on the first tab.
 */
public class MainActivity extends BaseMvpActivity implements AdapterView.OnItemClickListener,
        MessageFrag.UnreadCountListener {
    private static final String logTag = MainActivity.class.getName();
    private TextView userNameView, integralView;
    private CircleImageView personalIconView;
    private ListView menuListView;
    /**
     * True while a personal-center authorization request is in flight, so openOauthPage returns
     * early on repeated taps; each callback path of that request resets it.
     */
    private boolean isOauthing;

    private DrawerLayout drawerLayout;
    private LinearLayout leftLayout;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private Toolbar toolbar;
    private TabPagerAdapter pagerAdapter;
    /**
     * Order must match tabTitles; index 0 is the message tab, which is the tab
     * onUnreadCountChanged badges.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private final String[] tabTitles = {"消息", "活动", "应用"};

    private TopAdsFragment topAdsFragment;
    private final String adsFragmentTag = "TAG_ADS_FRAGMENT";
    private LinearLayout adsLayout;
    private LinearLayout photoLayout;
    private long lastBackPressTime;

    private String[] menuTitles;
    /**
     * Parallel to the R.array.end_items titles; setupMenu reads menuIcons[i] for each title, so
     * that array must have no more than three entries or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] menuIcons = {R.mipmap.ic_right_usercenter, R.mipmap.ic_right_share, R.mipmap.ic_right_setting};
    private MenuAdapter menuAdapter;
    private ArrayList<MenuItemDto> menuItems = new ArrayList<>();
    /**
     * Request ids are passed to HttpClient and handed back as requestId, and dispatchResponse
     * switches on them to route each reply.
     */
    private final int requestAdvertise = 109;
    private final int requestApps = 110;
    private final int requestLoginLog = 111;
    private final int requestSysConfig = 112;
    private final int requestPermission = 113;
    private final int requestIntegral = 114;
    private final int requestMsgMenu = 115;
    private final int requestMsgList = 116;
    private String personalUrl;
    /**
     * Set at the end of initData; onDestroy clears it only if it still points to this activity, so
     * a newer instance is not wiped by an older one being destroyed.
     */
    private static MainActivity instance = null;


    @Override
    public BasePresenter createPresenter() {
        return goBack();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) this.findViewById(R.id.loDrawer);
        adsLayout = (LinearLayout) findViewById(R.id.loAds);
        leftLayout = (LinearLayout) this.findViewById(R.id.layout_left);
        tabLayout = (SlidingTabLayout) this.findViewById(R.id.tab);
        viewPager = (ViewPager) this.findViewById(R.id.vp);
        toolbar = getToolbar();
        findViews();

        // Replies arrive asynchronously and go to MainResponseHandler; apps are cached raw and ads
        // are parsed into banner and dialogs.
        loadAppsAndAds();
        instance = this;
    }

    private void findViews() {
        userNameView = (TextView) this.findViewById(R.id.tvUserName);
        integralView = (TextView) this.findViewById(R.id.tvIntegral);
        personalIconView = (CircleImageView) this.findViewById(R.id.ivPersonalIcon);
        menuListView = (ListView) this.findViewById(R.id.main_listview);
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
    }

    @Override
    protected void initViews() {
        // Shows a "0" placeholder at once; the real value replaces it when the requestIntegral
        // reply is dispatched.
        showIntegral(null);
        loadIntegral();
        toolbar.setNavigationIcon(R.mipmap.ic_head_right);

        MessageFrag messageFrag = new MessageFrag();
        messageFrag.setUnreadListener(this);
        fragments.add(messageFrag);
        fragments.add(new ActivityFrag());
        fragments.add(new AppsFrag());

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // With three pages the limit is 2, which keeps every tab fragment alive, so switching tabs
        // does not recreate them.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        tabLayout.setViewPager(viewPager);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        setupMenu();
        loadSysConfig();
        requestPermissions();
        loadMsgList();
    }

    private void loadMsgList() {
        // Asks for messages from the last 15 days; the reply is cached raw under "FocusList".
        HashMap<String, String> params = RequestParams.getInstance().getParamsLast15Days();
        String url = UrlBean.getInstance().msgList_GET();
        HttpClient.getInstance().getWithParams(url, requestMsgList, params, new MainResponseHandler());
    }

    private void loadIntegral() {
        User user = getCurUser();
        // Without a current user no points request is sent, and the placeholder stays.
        if (user != null) {
            HashMap<String, String> params = RequestParams.getInstance().getTokenParams();
            params.put("id", String.valueOf(user.getId()));
            String url = UrlBean.getInstance().getAvailable_GET();
            HttpClient.getInstance().getWithParams(url, requestIntegral, params, new MainResponseHandler());
        }
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        // Both permissions share requestPermission; only a grant with that code leads to the
        // device-info upload in onPermissionGranted.
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE},
                requestPermission);
    }


    /**
     * 请求权限回调
     *
     * @param requestCode 回传请求码
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (requestCode == requestPermission) {
            uploadLoginDeviceInfo();
        }
    }

    private void uploadLoginDeviceInfo() {
        String url = UrlBean.getInstance().loginDeviceInfo_POST();
        // Builds the device DTO, fills in the stored user's id and name, and posts it as JSON;
        // dispatchResponse has no case for requestLoginLog, so the reply is only logged.
        MobileLoginLogDto loginLogDto = BusLogic.getMobileDto(MainActivity.this);
        // Requires a stored user, since its id and name are read without a null check.
        User user = PreferenceStore.getCurUser(MainActivity.this);
        loginLogDto.setEmpId(user.getId());
        loginLogDto.setEmpName(user.getRealname());
        String json = new Gson().toJson(loginLogDto);
        HttpClient.getInstance().postString(url, requestLoginLog, "application/json; charset=utf-8", json,
                new MainResponseHandler());
    }

    /**
     * 权限被拒绝回调
     *
     * @param requestCode 回传请求码
     */
    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
    }


    @Override
    protected void bindEvents() {
        menuListView.setOnItemClickListener(this);
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到选择头像界面
                Intent photoIntent = new Intent(MainActivity.this, SelectImageAct.class);
                // Request code 1 is the one onActivityResult matches to update the avatar.
                startActivityForResult(photoIntent, 1);
            }
        });
    }

    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }

    //****************侧滑菜单

    /**
     * 设置菜单项
     */
    private void setupMenu() {
        // Without a current user the drawer keeps an empty name, no avatar and no menu items.
        User user = getCurUser();
        if (user != null) {
            userNameView.setText(user.getRealname());
            ImageloaderUtil imageloaderUtil = new ImageloaderUtil();
            imageloaderUtil.getImageLoader(user.getHeadimg(), personalIconView);
            menuTitles = this.getResources().getStringArray(R.array.end_items);
            menuItems.clear();
            // Builds one MenuItemDto per title, pairing title i with icon i; the list is cleared
            // first, so a repeat call does not duplicate rows.
            for (int i = 0, j = menuTitles.length; i < j; i++) {
                MenuItemDto itemDto = new MenuItemDto();
                itemDto.setText(menuTitles[i]);
                itemDto.setIcon(menuIcons[i]);
                menuItems.add(itemDto);
            }
            menuAdapter = new MenuAdapter(this, menuItems);
            menuListView.setAdapter(menuAdapter);
        }
    }

    private void loadAppsAndAds() {
        if (this != null) {
            // The same authorized params serve both requests; the apps reply is stored raw, and
            // the advertising reply is parsed.
            HashMap<String, String> params = RequestParams.getInstance().getAuthorizedParams();
            String url = UrlBean.getInstance().getApps_GET();
            HttpClient.getInstance().getWithParams(url, requestApps, params, new MainResponseHandler());
            String advertiseUrl = UrlBean.getInstance().advertise_POST();
            HttpClient.getInstance().getWithParams(advertiseUrl, requestAdvertise, params, new MainResponseHandler());
        }
    }

    /**
     * 解析广告
     */
    private void parseAdvertisements(String response) {
        if (response != null) {
            // The TypeToken gives Gson the element type, so each JSON object becomes an
            // AdvertisemenDto.
            ArrayList<AdvertisemenDto> advertisemenDtos = new Gson().fromJson(response, new TypeToken<List<AdvertisemenDto>>() {
            }.getType());
            if (advertisemenDtos != null && !advertisemenDtos.isEmpty()) {
                List<AdvertisemenDto> topAds = new ArrayList<>();
                List<AdvertisemenDto> dialogAds = new ArrayList<>();
                for (AdvertisemenDto advertisemenDto : advertisemenDtos) {
                    // Ads with no end datetime are dropped; type 2 goes to the banner and any
                    // other type to the dialog, e.g. [type 2 with end, type 1 with end, type 2
                    // without end] gives one banner ad and one dialog ad.
                    if (!TextUtils.isEmpty(advertisemenDto.getEnddatetime())) {
                        if (advertisemenDto.getType() == 2) {
                            topAds.add(advertisemenDto);
                        } else {
                            dialogAds.add(advertisemenDto);
                        }
                    }
                }
                // Both are called even when one list is empty; showTopAds then hides the banner,
                // and showAdvertiseDialogs does nothing.
                showAdvertiseDialogs(dialogAds);
                showTopAds(topAds);
            }


        }
    }

    private void showTopAds(List<AdvertisemenDto> advertisemens) {
        // The transaction is committed on both branches: a non-empty list replaces the banner
        // fragment, and an empty list hides the layout and removes any earlier fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (advertisemens != null && advertisemens.size() > 0) {
            adsLayout.setVisibility(View.VISIBLE);
            topAdsFragment = new TopAdsFragment(advertisemens);
            // replace with a fixed tag swaps out a previous banner instead of stacking a second
            // one in loAds.
            fragmentTransaction.replace(R.id.loAds, topAdsFragment, adsFragmentTag);
        } else {
            adsLayout.setVisibility(View.GONE);
            if (topAdsFragment != null) {
                fragmentTransaction.remove(topAdsFragment);
            }
        }
        fragmentTransaction.commit();
    }

    private void showAdvertiseDialogs(List<AdvertisemenDto> advertisemens) {
        if (advertisemens != null && advertisemens.size() > 0) {
            AdvertiseDialogFragment advertiseDialog = new AdvertiseDialogFragment(advertisemens);
            // STYLE_NO_FRAME with the full-screen platform theme makes the dialog cover the screen
            // without a frame.
            advertiseDialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
            advertiseDialog.show(getSupportFragmentManager(), AdvertiseDialogFragment.CLASS_NAME);
        }
    }

    private void loadSysConfig() {
        HashMap<String, String> params = RequestParams.getInstance().getTokenParams();
        String url = UrlBean.getInstance().getSysConfig_GET();
        HttpClient.getInstance().getWithParams(url, requestSysConfig, params, new MainResponseHandler());

    }


    /**
     * 设置默认页-消息，活动，应用
     */
    private void applyDefaultPage(String response) {
        HashMap map = new Gson().fromJson(response, HashMap.class);
        if (map != null) {
            // DEFAULT_PAGE is a tab index in tabTitles order: 0 messages, 1 activities, 2 apps. Gson
            // reads a JSON number as a double, so it is parsed as one; without the key the page stays.
            Object defaultPage = map.get("DEFAULT_PAGE");
            if (defaultPage != null) {
                // Example: {"DEFAULT_PAGE":1} gives 1.0, the string "1.0", then 1, which selects
                // the activities tab.
                viewPager.setCurrentItem((int) Double.parseDouble(String.valueOf(defaultPage)));
            }
        }
    }

    @Override
    public void onUnreadCountChanged(int count) {
        // A positive count shows it as a badge on tab 0, offset by margins 20 and 10; zero or a
        // negative count hides the badge.
        if (count > 0) {
            tabLayout.showMsg(0, count);
            tabLayout.setMsgMargin(0, 20, 10);
        } else {
            tabLayout.hideMsg(0);
        }
    }

    /**
     * 菜单点击，实际位置和相应图标顺序一样。
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the menuIcons order; any other position is ignored and the drawer stays
        // open.
        switch (position) {
            case 0://个人中心
                // personalUrl is re-read on every tap, so the code appended in the callback never
                // piles up across taps.
                personalUrl = UrlBean.getInstance().getPersion_Url();
                openOauthPage();
                drawerLayout.closeDrawer(leftLayout);
                break;
            case 1://分享
                AppUtil.startActivity(this, ShareActivity.class);
                drawerLayout.closeDrawer(leftLayout);
                break;
            case 2://设置
                AppUtil.startActivity(this, SystemSetActivity.class);
                drawerLayout.closeDrawer(leftLayout);
                break;
        }
    }

    /********************
     * 个人中心授权请求
     **/
    private synchronized void openOauthPage() {
        if (isOauthing) {
            return;
        }
        isOauthing = true;
        User user = getCurUser();
        if (user == null) {
            isOauthing = false;
        } else {
            // Posts the authorization JSON for personalUrl with request id 1 and its own callback,
            // so the reply skips MainResponseHandler.
            String paramJson = AppsOauthUtils.AppsOauth(personalUrl, "1", user.getId());
            String url = UrlBean.getInstance().appOauth_POST();
            HttpClient.getInstance().postJson(url, 1, paramJson, new SilentCallback() {
                @Override
                public void onResponse(Object response, int requestId) {
                    handleResponse((String) response, requestId);

                }

                @Override
                public void onError(String errorMsg, int requestId) {
                    isOauthing = false;
                    ToastUtil.showCenter(MainActivity.this, R.string.code_oauth);
                }

                @Override
                public void onFailure(okhttp3.Call call, Exception e, int requestId) {
                    isOauthing = false;
                    ToastUtil.showCenter(MainActivity.this, R.string.code_oauth);
                }

                public void handleResponse(String response, int requestId) {
                    isOauthing = false;
                    if (TextUtils.isEmpty(response)) {
                        ToastUtil.showCenter(MainActivity.this, R.string.code_oauth);
                    } else {
                        Oauth2CodeDto oauth = new Gson().fromJson(response, Oauth2CodeDto.class);
                        String code = oauth.getCode();
                        // Picks the separator from the URL, e.g. ".../p" becomes ".../p?code=C"
                        // and ".../p?a=1" becomes ".../p?a=1&code=C".
                        if (personalUrl.contains("?")) {
                            personalUrl += ("&code=" + code);
                        } else {
                            personalUrl += ("?code=" + code);
                        }
                        openOauthApp(personalUrl);
                    }
                }
            });
        }
    }

    private void openOauthApp(String toUrl) {

        AppUtil.oauthOpenApp(this, toUrl, 6);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择照片后返回的图片路径
        if (requestCode == 1) {
            // Only request 1, from the avatar picker, is handled: RESULT_OK reads the "photoPath"
            // extra and shows it, while a non-OK result that still carries data shows a failure
            // toast.
            if (resultCode == RESULT_OK) {
                String selectImgPath = data.getStringExtra("photoPath");
                personalIconView.setImageBitmap(ImageUtil.path2Bitmap(selectImgPath));
            }else if(data!=null){
                ToastUtil.show(this,"图片上传失败");
            }
        }
    }

    /**
     * Shared callback for every request id except the authorization call; failures are only
     * logged.
     */
    private class MainResponseHandler extends SilentCallback {

        @Override
        public void onResponse(Object response, int requestId) {
            dispatchResponse((String) response, requestId);
        }

        @Override
        public void onError(String errorMsg, int requestId) {
            super.onError(errorMsg, requestId);
        }

        @Override
        public void onFailure(okhttp3.Call call, Exception e, int requestId) {
            LogUtils.logE(logTag, "request Id=" + requestId + "--" + e.getMessage());
        }

        public void dispatchResponse(String response, int requestId) {
            LogUtils.logE(logTag, "request Id=" + requestId + "--" + response);
            // Empty or null replies are dropped without any UI change.
            if (TextUtils.isEmpty(response) || response == null) {
            } else {
                switch (requestId) {
                    case requestAdvertise:
                        parseAdvertisements(response);
                        break;
                    case requestMsgMenu:
                        // These cases store the raw JSON in PreferenceStore under fixed keys
                        // without parsing it.
                        PreferenceStore.saveString(MainActivity.this, "MsgMenu", response);
                        break;
                    case requestMsgList:
                        PreferenceStore.saveString(MainActivity.this, "FocusList", response);
                        break;
                    case requestSysConfig:
                        applyDefaultPage(response);
                        break;
                    case requestApps:
                        PreferenceStore.saveString(MainActivity.this, "Apps", response);
                        break;
                    case requestIntegral:
                        IntegralDto integral = new Gson().fromJson(response, IntegralDto.class);
                        showIntegral(integral);
                        break;
                }
            }
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Identity check keeps a newer MainActivity registered if an older one is destroyed later.
        if (instance == this) {
            instance = null;
        }
    }

    private void showIntegral(IntegralDto integral) {
        // A null integral, as passed from initViews, shows "0".
        String userIntegral = "0";
        if (integral != null) {
            userIntegral = integral.getAvailable();
        }
        String text = "可用积分" + userIntegral;
        SpannableString s = new SpannableString(text);
        //0xfff779
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#fff779")), 4, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        integralView.setText(s);
    }


    @Override
    public void onBackPressed() {
        //退出当前程序

        //关闭侧滑菜单
        if (drawerLayout.isDrawerOpen(leftLayout)) {
            // While the drawer is open, back only closes it and never counts toward exiting.
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            long backPressTime = System.currentTimeMillis();
            // A second press within 2000 ms exits; e.g. presses at t and t+1500 exit, while t+2500
            // shows the toast again and restarts the window.
            if ((backPressTime - lastBackPressTime) > 2000) {
                ToastUtil.show(this, "再按一次退出应用");
                lastBackPressTime = backPressTime;
            } else {
                super.onBackPressed();
            }
        }

    }
}
