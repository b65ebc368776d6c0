/*
 * Shows the user's ordered apps in a four-column grid. The grid is filled from a list cached in
 * PreferenceStore, or, when that list is missing or empty, from a server request whose raw JSON is
 * cached before the grid is rebuilt. A tap, limited to one per second, picks how to open the app
 * from its target mode: a plain URL, an OAuth code request first, or an install dialog when a
 * native package is absent. The oauthInProgress flag is shared by the tap path, the request
 * callbacks and pull-to-refresh, and blocks a second code request while one is pending.
 * selectedApp carries the tapped app into requestOauthCode, which copies it before the network
 * call.
 */
package com.velneto.app.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.adapter.OrderAppAdapter;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.decoration.SpacingItemDecoration;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.logic.BusLogic;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.BaseMvpFragment;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.update.InstallDialog;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.prefs.PreferenceStore;

import java.util.HashMap;
import java.util.List;

public class AppsFrag extends BaseMvpFragment implements OrderAppAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Time in milliseconds of the last accepted tap; onItemClick ignores taps that come within
     * 1000 ms of it.
     */
    private long lastClickTime;
    private OrderAppAdapter adapter;
    private OrderAppInfoDto selectedApp;
    private View rootView;
    /**
     * Set when a code request starts. It is cleared on the response, failure and error callbacks,
     * on an early return, and on pull-to-refresh, so a refresh also lets a new request start.
     */
    private boolean oauthInProgress = false;

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup v) {
        rootView = inflater.inflate(R.layout.frag_apps, v, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout.setColorSchemeResources(R.color.page_head, android.R.color.holo_green_light, android.R.color.holo_blue_bright);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 重置防重复点击状态
                oauthInProgress = false;
                // Refresh passes true so that an empty cache leads to a server fetch.
                loadApps(true);
            }
        });
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }


    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    protected void initData() {
        // loadApps uses recyclerView, emptyView and refreshLayout, so loading is skipped until
        // initViews has bound them.
        if (recyclerView != null) {
            loadApps(true);
        }

    }

    /**
     * Reads the cached list and starts a fetch only when delay is true and the list is null or
     * empty. Either way the grid is built from the cached list right away, so an empty cache first
     * shows an empty grid, and the fetch callback later calls back in with delay false. Passing
     * false there means a saved response that still yields no apps does not start another request.
     */
    private void loadApps(final boolean delay) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        List<OrderAppInfoDto> appList = PreferenceStore.getAppList(activity);

        if (appList == null || appList.isEmpty()) {
            if (delay) {
                HashMap<String, String> reqParams = RequestParams.getInstance().getAuthorizedParams();
                final String url = UrlBean.getInstance().getApps_GET();

                // The response is used as a raw string: it is saved under the "Apps" key, and
                // loadApps runs again to rebuild the grid from the cache.
                HttpClient.getInstance().getWithParams(url, 1, reqParams, new SilentCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        String result = (String) response;
                        cacheAndReload(result, id);
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, Exception e, int id) {
                        ToastUtil.showCenter(activity, e.getMessage());
                        stopRefreshing();
                    }

                    @Override
                    public void onError(String response, int id) {
                        super.onError(response, id);
                        stopRefreshing();
                    }

                    /** 缓存服务器返回的原始 JSON 后重新加载 */
                    public void cacheAndReload(String rawJson, int id) {
                        if (rawJson != null) {
                            PreferenceStore.saveString(getActivity(), "Apps", rawJson);
                            loadApps(false);
                        }
                    }

                });
            }
        }

        // Reached on every call, including while a fetch is still pending, so the refresh spinner
        // stops here and again in the failure and error callbacks.
        stopRefreshing();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Only a null list shows the empty view; an empty list hides it and leaves a blank grid.
        // Tapping the empty view reloads, as wired in bindEvents.
        if (appList == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // A new adapter is created on each call instead of updating the old one, so the reload
        // after a fetch replaces the whole grid.
        adapter = new OrderAppAdapter(activity, appList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void bindEvents() {
        emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadApps(true);
                    }
                }
        );
    }

    public DefaultPresenter newPresenter() {
        return new DefaultPresenter();
    }

    @Override
    public void onItemClick(View view, OrderAppInfoDto app) {
        // Example: taps at 5000 ms and 5600 ms differ by 600, so the second is dropped; a tap at
        // 6100 ms passes and becomes the new reference.
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            // Kept in a field because requestOauthCode reads the app from here.
            selectedApp = app;
            openApp(selectedApp);
        }
    }

    private void openApp(OrderAppInfoDto app) {
        // Modes 4 and 6 need a code only when apppact is 2. Mode 5 is a native package that needs
        // a code if installed and an install dialog otherwise. Any other mode opens the stored URL
        // as is.
        switch (app.getTargetmode()) {
            case 4:
            case 6:
                if (app.getApppact() == 2) {
                    requestOauthCode();
                } else {
                    openUrl(app, app.getUrl());
                }
                break;
            case 5:
                boolean appExist = BusLogic.isAppExist(app.getPackagename());
                if (appExist) {
                    requestOauthCode();
                } else {
                    InstallDialog installDialog = InstallDialog.newInstance(app);
                    installDialog.show(getActivity().getSupportFragmentManager(), installDialog.getClass().getName());
                }
                break;
            default:
                openUrl(app, app.getUrl());
                break;
        }
    }

    private void requestOauthCode() {
        // The flag is set before the user and activity checks and cleared again if either is
        // missing, so an early return does not leave it set.
        if (oauthInProgress) return;
        FragmentActivity activity = getActivity();
        oauthInProgress = true;
        User user = getUser();
        if (user == null || activity == null) {
            oauthInProgress = false;
            return;
        }

        final String url = UrlBean.getInstance().appOauth_POST();
        final OrderAppInfoDto selectedApp = this.selectedApp;
        // The app URL, its consumer key and the user id are combined into the body that is posted
        // as JSON.
        final String urlParams = AppsOauthUtils.AppsOauth(selectedApp.getUrl(),
                selectedApp.getConsumerkey(), user.getId());

        HttpClient.getInstance().postJson(url, 0, urlParams, new SilentCallback<Oauth2CodeDto>() {
            @Override
            public void onResponse(Oauth2CodeDto response, int id) {
                handleOauthCode(response, id);
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception e, int id) {
                oauthInProgress = false;
                ToastUtil.showCenter(activity, "应用加载失败");
            }

            public void handleOauthCode(Oauth2CodeDto oauth2CodeDto, int id) {
                oauthInProgress = false;
                String code = oauth2CodeDto.getCode();
                // The code goes to the app the request was sent for, even if another was tapped since.
                if (selectedApp != null) {
                    String url = selectedApp.getUrl();
                    // Mode 5 hands the code to the native package together with the URL; other
                    // modes add the code and appid to the URL as query parameters.
                    if (selectedApp.getTargetmode() == 5) {// 原生应用
                        BusLogic.openNative(activity, selectedApp.getPackagename(), url, code);
                    } else {
                        // Example: a URL a/b becomes a/b?code=X&appid=Y, while a/b?k=1 becomes
                        // a/b?k=1&code=X&appid=Y.
                        if (selectedApp.getUrl().contains("?")) {
                            url = url + "&code=" + code +
                                    "&appid=" + selectedApp.getAppid();
                        } else {
                            url = url + "?code=" + code +
                                    "&appid=" + selectedApp.getAppid();
                        }
                        openUrl(selectedApp, url);
                    }
                }
            }

            @Override
            public void onError(String response, int id) {
                super.onError(response, id);
                oauthInProgress = false;
            }

        });
    }

    /**
     * The target mode is passed along so AppUtil can choose how to open the URL; nothing happens
     * once the fragment has no activity.
     */
    private void openUrl(OrderAppInfoDto orderAppInfoDto, String url) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        int targetmode = orderAppInfoDto.getTargetmode();
        AppUtil.oauthOpenOrderApp(activity, targetmode, url);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
