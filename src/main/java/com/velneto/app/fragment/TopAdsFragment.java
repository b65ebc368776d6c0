/*
 * Runs an ad banner carousel. Each ad becomes a full-size ImageView in a ViewPager, with one
 * indicator dot per ad when there are two or more, and an AutoScrollTask advances one page every
 * 5000 ms between onResume and onPause. A tap reports the click, picks the ad's web or Android
 * link, looks that link up in the cached app list, and then either requests an OAuth code or shows
 * an install dialog. The OAuth callback appends the code to the link and opens it as an app page,
 * or passes it to a native app. The requesting flag and the current ad, app, URL and link type
 * fields carry state from the tap into that callback.
 */
package com.velneto.app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velneto.app.R;
import com.velneto.app.bean.AdvertisemenDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.logic.BusLogic;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.BaseMvpFragment;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.InstallDialog;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.ImageloaderUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.StringUtil;

import okhttp3.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @类型: 广告轮播
 * @功能描述: 广告轮播界面
 */
public class TopAdsFragment extends BaseMvpFragment implements View.OnClickListener {
    public static final String TAG = TopAdsFragment.class.getName();
    /**
     * Used only for auto-scroll posts, which run on the thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * The last selected page. onPageSelected sets it, and AutoScrollTask advances it.
     */
    private int currentPosition = 0;
    private ArrayList<ImageView> adImageViews = new ArrayList<>();
    private ArrayList<ImageView> pointViews = new ArrayList<>();
    private View rootView;
    private ViewPager viewPager;
    private LinearLayout pointContainer;
    /**
     * Tracks the highlighted dot, so a page change resets only that one dot.
     */
    private ImageView selectedPoint;

    /**
     * True from the time an OAuth request is issued until one of its callbacks clears it; taps are
     * ignored while it is set.
     */
    private boolean requesting = false;
    private AdvertisemenDto currentAd;
    private OrderAppInfoDto currentApp;
    private String currentUrl;
    /**
     * "1" means the web link was chosen, and "2" means the Android link was chosen.
     * handleOauthResponse branches on this value.
     */
    private String linkType;
    private List<AdvertisemenDto> ads;

    /**
     * Built with the same default ad drawable in all three of its slots.
     */
    private ImageloaderUtil imageLoader;

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    public TopAdsFragment() {
    }

    /**
     * This constructor supplies the ads, also kept in the arguments for a fragment that the system
     * re-creates through the no-arg constructor, and the image loader.
     */
    @SuppressLint("ValidFragment")
    public TopAdsFragment(List<AdvertisemenDto> adBeanMsg) {
        this.ads = adBeanMsg;
        Bundle args = new Bundle();
        // Copied into an ArrayList so the list can be stored as Serializable in the arguments
        // bundle.
        args.putSerializable("ads", new ArrayList<>(adBeanMsg));
        setArguments(args);
        imageLoader = new ImageloaderUtil(R.mipmap.ic_default_ad,
                R.mipmap.ic_default_ad, R.mipmap.ic_default_ad);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    // 请求更新显示的View
    private void scrollToPage(int page) {
        viewPager.setCurrentItem(page);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        rootView = inflater.inflate(R.layout.frag_ads, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        // 找到广告页容器的引用
        viewPager = (ViewPager) rootView.findViewById(R.id.adsViewPager);
        pointContainer = (LinearLayout) rootView.findViewById(R.id.loPoint);
    }

    @Override
    protected void initData() {
        // A null ads field means the system re-created the fragment through the no-arg
        // constructor, so the ads and the image loader must be restored here.
        if (ads == null) {
            // 系统重建时从参数取回广告
            ads = (List<AdvertisemenDto>) getArguments().getSerializable("ads");
            imageLoader = new ImageloaderUtil(R.mipmap.ic_default_ad,
                    R.mipmap.ic_default_ad, R.mipmap.ic_default_ad);
        }
        // 根据屏幕密度来指定选择器图片的大小
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scaled before truncating. At density 2.75 the dot is 27 px square.
        int pointSize = (int) (metrics.density * 10);

        // 清除原有图片数据
        adImageViews.clear();
        // The lists and the dot container are emptied first, so running initData again does not
        // duplicate pages or dots.
        pointViews.clear();
        pointContainer.removeAllViews();
        // 根据读取的数据填充广告图片框
        for (int i = 0; i < ads.size(); i++) {
            ImageView view = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            // The ad is stored as the view's tag, and onClick reads it back from there.
            view.setTag(ads.get(i));
            adImageViews.add(view);
            view.setOnClickListener(this);

            // 根据广告条数，增加选择器
            if (ads.size() > 1) {
                ImageView pointView = new ImageView(getActivity());
                pointView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (i == 0) {
                    selectedPoint = pointView;
                    pointView.setImageResource(R.mipmap.ic_point_select);
                } else
                    pointView.setImageResource(R.mipmap.ic_point);

                LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(
                        pointSize, pointSize);
                // The 20 px right gap is not scaled by density, unlike the dot size.
                pointParams.setMargins(0, 0, 20, 0);
                pointContainer.addView(pointView, pointParams);
                // 记录到图片数组中
                pointViews.add(pointView);
            }
        }

        // The adapter is created only after adImageViews is filled, because its page count is read
        // from that list.
        viewPager.setAdapter(new AdsPagerAdapter());
    }

    @Override
    protected void bindEvents() {
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    public DefaultPresenter newPresenter() {
        return new DefaultPresenter();
    }

    @Override
    public void onClick(View v) {
        try {
            // While an OAuth request is in flight, further taps do nothing.
            if (requesting) {
                return;
            }
            currentAd = (AdvertisemenDto) v.getTag();
            if (null == currentAd) {
                return;
            }
            // Cleared so an app matched on an earlier tap cannot carry over to this one.
            currentApp = null;
            // The click is reported before any link checks, so every tapped ad with an id is
            // counted even when nothing opens.
            reportAdClick(currentAd);

            if ("1".equals(currentAd.getLinkType())) {
                currentUrl = currentAd.getHtml5Url();
                linkType = "1";
            } else {
                // A non-web ad without an Android URL stops here after the click report.
                if (StringUtil.isBlank(currentAd.getAndroidUrl())) {
                    return;
                }
                currentUrl = currentAd.getAndroidUrl();
                linkType = "2";
            }
            if (StringUtil.isNotBlank(currentUrl)) {
                List<OrderAppInfoDto> appList = PreferenceStore.getAppList(getActivity());
                // The first cached app whose URL equals the chosen link becomes currentApp.
                for (OrderAppInfoDto app : appList) {
                    if (!currentUrl.equals(app.getUrl())) {
                        continue;
                    }
                    currentApp = app;
                    break;
                }
                if (null != currentApp) {
                    // Web links, or apps whose package is installed, go on to OAuth. A matched app
                    // that is not installed gets the install dialog instead.
                    if ("1".equals(currentAd.getLinkType()) || BusLogic.isAppExist(currentApp.getPackagename())) {
                        requestOauthAndOpen(currentAd.getConsumerKey());
                    } else {
                        //提示安装
                        InstallDialog dialog = InstallDialog.newInstance(currentApp);
                        dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getName());
                    }
                } else {
                    // Without a matching app, only web links proceed; an unmatched Android link
                    // does nothing.
                    if ("1".equals(currentAd.getLinkType())) {
                        requestOauthAndOpen(currentAd.getConsumerKey());
                    }
                }
            }
        } catch (Exception e) {
            // Clearing the flag here means a failed tap does not block later taps.
            LogUtils.logE(TAG, "广告点击处理失败：" + e);
            requesting = false;
        }
    }

    private void requestOauthAndOpen(String consumerKey) {
        User user = PreferenceStore
                .getCurUser(getActivity());
        // With no stored user, no request is sent and nothing opens.
        if (null == user) {
            requesting = false;
        } else {
            // The request body is built from the chosen link, the ad's consumer key and the user
            // id.
            String oauth = AppsOauthUtils.AppsOauth(currentUrl,
                    consumerKey, user.getId());
            String url = UrlBean.getInstance().appOauth_POST();
            HttpClient.getInstance().postJson(url, 0, oauth, new SilentCallback<Oauth2CodeDto>() {
                @Override
                public void onFailure(Call call, Exception e, int i) {
                    requesting = false;
                }

                @Override
                public void onResponse(Oauth2CodeDto response, int id) {
                    handleOauthResponse(response, id);
                }

                @Override
                public void onError(String s, int i) {
                    super.onError(s, i);
                    requesting = false;
                }

                public void handleOauthResponse(Oauth2CodeDto msg, int what) {
                    String code = msg.getCode();
                    // An Android link hands the code to the native app, together with the app's
                    // package and URL.
                    if ("2".equals(linkType)) {
                        BusLogic.openNative(getActivity(), currentApp.getPackagename(), currentApp.getUrl(), code);
                    } else {
                        // The app id stays 0 when the web link matched no cached app.
                        int appId = 0;
                        if (currentApp != null) {
                            appId = currentApp.getAppid();
                        }

                        // The code and app id are joined with "&" or "?". For example, "p" becomes
                        // "p?code=C&appid=0". currentUrl itself is changed, but the next tap
                        // re-reads it from the ad.
                        if (currentUrl.contains("?")) {
                            currentUrl += "&code=" + code + "&appid=" + appId;
                        } else {
                            currentUrl += "?code=" + code + "&appid=" + appId;
                        }
                        openApp(currentUrl);
                    }

                    // This runs after either path, which frees the carousel for the next tap.
                    requesting = false;
                }
            });
            // The flag is set after the request is issued; each callback path clears it again.
            requesting = true;
        }
    }

    private void openApp(String url) {
        FragmentActivity activity = getActivity();
        // Opening is skipped when the fragment has no activity. Otherwise the URL is opened with
        // target code 6.
        if (null != activity) {
            AppUtil.oauthOpenApp(activity, url, 6);
        }
    }

    // 广告被点击上报
    private void reportAdClick(AdvertisemenDto ad) {
        // Ads without an id are not reported.
        if (null != ad && StringUtil.isNotBlank(ad.getAdId())) {
            HashMap<String, String> params = RequestParams.getInstance()
                    .getUidParams();
            // The ad id is added to the standard user parameters for the GET request; the outcome
            // is only logged.
            params.put("adid", ad.getAdId());

            String url = UrlBean.getInstance().advertiseClickAd_GET();
            HttpClient.getInstance().getWithParams(url, 1, params, new SilentCallback() {
                @Override
                public void onFailure(Call call, Exception e, int i) {
                    LogUtils.logE(TAG, "广告点击率上传失败");
                }

                @Override
                public void onResponse(Object response, int id) {
                    handleClickResponse((String) response, id);
                }

                public void handleClickResponse(String msg, int what) {
                    LogUtils.logE(TAG, "广告点击率上传成功");
                }
            });
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;

            // 重置选择器状态
            selectedPoint.setImageResource(R.mipmap.ic_point);
            // The previous dot is dimmed before the new one is highlighted, so only the current
            // page's dot stays lit.
            pointViews.get(position).setImageResource(R.mipmap.ic_point_select);
            selectedPoint = pointViews.get(position);
        }
    }

    // 自定义PagerAdapter ，他是ViewPager组件的数据源。
    private class AdsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // There is one page per prebuilt image view.
            return adImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // page key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached here; it stays in adImageViews for reuse.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The prebuilt view for the position is reused, and its image is loaded again each
            // time the page is instantiated.
            ImageView v = adImageViews.get(position);
            AdvertisemenDto beanTemp = ads.get(position);
            imageLoader.getImageLoader(beanTemp.getImg(), v);
            container.addView(v);
            return v;
        }
    }

    // 实现自动跳转Runnable
    class AutoScrollTask implements Runnable {
        @Override
        public void run() {
            // 这里在实现view循环轮换的功能
            // 只要使position一直增加就可以了
            currentPosition = currentPosition < Integer.MAX_VALUE - 1 ? currentPosition + 1 : 0;
            int positionImage = currentPosition % (adImageViews.size());
            // 更新ui
            scrollToPage(positionImage);

            // 每五秒钟切换图片
            handler.postDelayed(this, 5000);
        }

        // 停止自动滚动
        public void stop() {
            // This removes any pending post of this task from the shared handler.
            handler.removeCallbacks(this);
        }
    }

    /**
     * Created on the first onResume that has more than one ad, then reused on later resumes.
     */
    private AutoScrollTask autoScrollTask;

    @Override
    public void onResume() {
        // Auto-scroll runs only when there is more than one ad, starting 5000 ms after this call.
        // onPause() removes the pending run, and onDestroy() also drops the task.
        if (ads.size() > 1) {
            if (autoScrollTask == null) {
                autoScrollTask = new AutoScrollTask();
            }
            handler.postDelayed(autoScrollTask, 5000);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This removes the pending post so the carousel does not advance while the fragment is
        // paused.
        if (autoScrollTask != null) autoScrollTask.stop();
    }

    @Override
    public void onDestroy() {
        if (autoScrollTask != null) {
            autoScrollTask.stop();
            // Nulled so that a later onResume builds a fresh task.
            autoScrollTask = null;
        }
        super.onDestroy();
    }
}
