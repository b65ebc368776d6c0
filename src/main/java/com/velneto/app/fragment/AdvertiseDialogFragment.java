/*
 * Shows a list of ads as a full-screen pager dialog. Each page has an image and a close label, and
 * a row of dots marks the current page when there is more than one ad. The dialog consumes the
 * back key, and dragging past the last page dismisses it. Tapping an image reports the click,
 * picks the ad's HTML5 or Android link and looks for it in the stored app list. It then either
 * shows an install dialog or posts for an authorization code and opens the link with that code.
 * clickInProgress, currentAd, matchedApp, linkUrl and linkType carry state from the click handler
 * into that request's callback.
 */
package com.velneto.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.AdvertisemenDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.logic.BusLogic;
import com.velneto.app.param.RequestParams;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.InstallDialog;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.ImageloaderUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvertiseDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public static final String CLASS_NAME = AdvertiseDialogFragment.class.getName();
    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private AdvertisePagerAdapter pagerAdapter;
    private List<View> pageViews;
    private View rootView;
    private List<AdvertisemenDto> ads;
    /**
     * Set from the tapped image's tag on each click.
     */
    private AdvertisemenDto currentAd;//点击的广告
    private ImageloaderUtil imageLoader;
    /**
     * Stored app whose url equals linkUrl, or null when none matches; reset on each click.
     */
    private OrderAppInfoDto matchedApp;//匹配的app
    private String linkUrl;
    private String linkType;//"1":html5,"2":安卓
    /**
     * Blocks new clicks from the moment an authorization request is posted until its callback
     * runs.
     */
    private boolean clickInProgress = false;
    /**
     * Cleared when a drag starts and set once the pager settles or goes idle; the last page
     * dismisses only if the pager goes idle with it still cleared.
     */
    private Boolean scrolledToEnd;

    public AdvertiseDialogFragment() {
    }

    @SuppressLint("ValidFragment")
    public AdvertiseDialogFragment(List<AdvertisemenDto> ads) {
        this.ads = ads;
        // 系统重建对话框时从参数取回广告
        Bundle args = new Bundle();
        // The list is copied into an ArrayList so it can be stored as a Serializable argument.
        args.putSerializable("ads", new ArrayList<>(ads));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageLoader = new ImageloaderUtil(R.mipmap.ic_default_ad, R.mipmap.ic_default_ad, R.mipmap.ic_default_ad);
        // After creation through the no-argument constructor the field is null, so the ads are
        // read back from the arguments.
        if (ads == null) {
            ads = (List<AdvertisemenDto>) getArguments().getSerializable("ads");
        }
        rootView = inflater.inflate(R.layout.frag_ads, null);
        viewPager = (ViewPager) rootView.findViewById(R.id.adsViewPager);
        dotContainer = (LinearLayout) rootView.findViewById(R.id.loPoint);
        initPager();
        initDots();
        // Consumes the back key so it does not close the dialog; other keys pass on.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Adds one 25×25 dot with 5 px side margins per ad, all disabled except the first. With a
     * single ad no dots are added, and onPageSelected then skips its update.
     */
    private void initDots() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 5;
        lp.leftMargin = 5;
        lp.width = 25;
        lp.height = 25;
        int pageCount = ads.size();
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; i++) {
                ImageView imgView = new ImageView(getActivity());
                imgView.setLayoutParams(lp);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setImageResource(R.drawable.dot);
                imgView.setEnabled(false);
                dotContainer.addView(imgView);
            }
            dotContainer.getChildAt(0).setEnabled(true);

        }
    }

    /**
     * Builds every page view up front, in ad order, and hands the whole list to the adapter.
     */
    private void initPager() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        pageViews = new ArrayList<>();
        int pageCount = ads.size();
        //只通过view显示数据
        for (int i = 0; i < pageCount; i++) {
            AdvertisemenDto ad = ads.get(i);
            View view = createPageView(inflater, ad, true);//默认都显示close view
            pageViews.add(view);
        }
        pagerAdapter = new AdvertisePagerAdapter(pageViews, getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * The ad is stored as the image's tag, and onAdClick reads it back from there.
     */
    private View createPageView(LayoutInflater inflater, AdvertisemenDto ad, boolean showClose) {
        View pageView = inflater.inflate(R.layout.frag_ads_item, null);
        ImageView img = (ImageView) pageView.findViewById(R.id.image);
        imageLoader.getImageLoader(ad.getImg(), img);
        img.setTag(ad);
        TextView tv = (TextView) pageView.findViewById(R.id.tv_advertise_close);
        // false leaves the close label as the layout defines it; it is not hidden here.
        if (showClose) {
            tv.setVisibility(View.VISIBLE);
        }
        return pageView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Enables only the dot at the selected position. For example, selecting page 2 of 3 disables
     * all three dots, then enables the one at index 2.
     */
    @Override
    public void onPageSelected(int position) {
        int pageCount = dotContainer.getChildCount();
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; i++) {
                ImageView imgView = (ImageView) dotContainer.getChildAt(i);
                imgView.setEnabled(false);
            }
            dotContainer.getChildAt(position).setEnabled(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The cases are ViewPager's scroll states: 0 idle, 1 dragging, 2 settling. A drag on the
        // last page that never settles, such as pulling past its end, reaches idle with the flag
        // still false and closes the dialog. A drag that moves to another page passes through
        // settling, which sets the flag, so arriving on the last page does not close it.
        switch (state) {
            case 0:
                if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !scrolledToEnd) {
                    //关闭窗口
                    dismissAllowingStateLoss();
                }
                scrolledToEnd = true;
                break;
            case 1:
                scrolledToEnd = false;
                break;
            case 2:
                scrolledToEnd = true;
                break;
            default:
                break;
        }
    }

    /**
     * Serves the prebuilt page views; each view is itself the page key.
     */
    public class AdvertisePagerAdapter extends PagerAdapter {
        private List<View> pageViews;
        private Context ctx;

        public AdvertisePagerAdapter(List<View> pageViews, Context ctx) {
            this.ctx = ctx;
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return this.pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity test, since instantiateItem returns the view itself as the key.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is re-added to the container, and its listeners re-attached, each time the
            // pager creates the page.
            View view = pageViews.get(position);
            container.addView(view);
            TextView tv = (TextView) view.findViewById(R.id.tv_advertise_close);
            ImageView img = (ImageView) view.findViewById(R.id.image);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClick(v);
                }
            });
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(v);
                }
            });
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view from the container but keeps it in the list for reuse.
            container.removeView(pageViews.get(position));
        }

    }

    /**
     * Handles a tap on an ad image; the click report is sent before any link is chosen.
     */
    private void onAdClick(View v) {
        try {
            if (clickInProgress) return;
            currentAd = (AdvertisemenDto) v.getTag();
            if (currentAd != null) {
                matchedApp = null;
                reportClick(currentAd);
                // Link type "1" uses the HTML5 url; any other type uses the Android url, and a
                // blank Android url ends the click here.
                if ("1".equals(currentAd.getLinkType())) {
                    linkUrl = currentAd.getHtml5Url();
                    linkType = "1";
                } else {
                    //android端
                    if (StringUtil.isBlank(currentAd.getAndroidUrl())) {
                        return;
                    }
                    linkUrl = currentAd.getAndroidUrl();
                    linkType = "2";
                }

                if (StringUtil.isNotBlank(linkUrl)) {
                    List<OrderAppInfoDto> appList = PreferenceStore.getAppList(getActivity());
                    // Finds the first stored app whose url equals the chosen link.
                    for (OrderAppInfoDto app : appList) {
                        if (linkUrl.equals(app.getUrl())) {
                            matchedApp = app;
                            break;
                        }
                    }

                    if (matchedApp != null) {
                        // An HTML5 link, or an Android link whose package is installed, goes
                        // through authorization. An Android link whose app is not installed shows
                        // the install dialog instead, and this dialog closes.
                        if ("1".equals(currentAd.getLinkType()) || BusLogic.isAppExist(matchedApp.getPackagename())) {//是html5或者 安卓端已安装,打开本地app
                            openAdLink(currentAd.getConsumerKey());
                        } else {//跳转下载
                            InstallDialog dialog = InstallDialog.newInstance(matchedApp);
                            dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getName());
                            dismissAllowingStateLoss();
                        }
                    } else {
                        // With no matching app, only HTML5 links open; Android links do nothing.
                        if ("1".equals(currentAd.getLinkType())) {//如果是html5
                            openAdLink(currentAd.getConsumerKey());
                        }//安卓直接不做处理
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.logE(CLASS_NAME, "广告点击处理失败：" + ex);
            clickInProgress = false;
        }
    }


    /**
     * Posts for an authorization code for linkUrl with the ad's consumer key and the current user
     * id; without a user it only clears the click guard.
     */
    private void openAdLink(String customer_key) {
        User user = PreferenceStore.getCurUser(getActivity());
        if (user == null) {
            clickInProgress = false;
            return;
        }
        String body = AppsOauthUtils.AppsOauth(linkUrl, customer_key, user.getId());
        String oauthUrl = UrlBean.getInstance().appOauth_POST();
        HttpClient.getInstance().postJson(oauthUrl, 0, body, new SilentCallback<Oauth2CodeDto>() {
            @Override
            public void onResponse(Oauth2CodeDto response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception exception, int id) {
                clickInProgress = false;
            }

            @Override
            public void onError(String error, int id) {
                super.onError(error, id);
                clickInProgress = false;
            }

            public void handleResponse(Oauth2CodeDto dto, int id) {
                String newcode = dto.getCode();
                // Android links reach here only after a matching app was found, so matchedApp
                // holds the package to launch with the code.
                if ("2".equals(linkType)) {//原生
                    BusLogic.openNative(getActivity(), matchedApp.getPackagename(), matchedApp.getUrl(), newcode);
                } else {//html5
                    // appid is 0 when no stored app matched.
                    int appId = 0;
                    if (matchedApp != null) {
                        appId = matchedApp.getAppid();
                    }
                    // The code and app id are appended as query parameters. For example, "page"
                    // with code C and no match becomes "page?code=C&appid=0".
                    if (linkUrl.contains("?")) {
                        linkUrl = linkUrl + "&code=" + newcode + "&appid=" + appId;
                    } else {
                        linkUrl = linkUrl + "?code=" + newcode + "&appid=" + appId;
                    }
                    openUrl(linkUrl);
                }
                // The dialog closes and the guard clears only after a successful response; failure
                // and error clear the guard but leave the dialog open.
                dismissAllowingStateLoss();
                clickInProgress = false;
            }
        });
        // Set after the post call returns.
        clickInProgress = true;
    }

    private void openUrl(String url) {
        FragmentActivity ctx = getActivity();
        if (ctx != null) {
            AppUtil.oauthOpenApp(ctx, url, 6);
        }
    }

    /**
     * Reports the click with the uid params plus the ad id; an ad with a blank id is not reported,
     * and the outcome is only logged.
     */
    private void reportClick(AdvertisemenDto ad) {
        if (ad == null || StringUtil.isBlank(ad.getAdId())) return;
        HashMap<String, String> params = RequestParams.getInstance().getUidParams();
        params.put("adid", ad.getAdId());
        String url = UrlBean.getInstance().advertiseClickAd_GET();
        HttpClient.getInstance().getWithParams(url, 1, params, new SilentCallback() {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String) response, id);
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception exception, int id) {
                LogUtils.logE(CLASS_NAME, "全屏广告点击率上传失败");
            }

            public void handleResponse(String response, int id) {
                LogUtils.logE(CLASS_NAME, "全屏广告点击率上传成功");
            }

        });
    }

    private void onCloseClick(View v) {
        // Dismisses through the normal path, unlike the other closes, which allow state loss.
        this.dismiss();
    }
}
