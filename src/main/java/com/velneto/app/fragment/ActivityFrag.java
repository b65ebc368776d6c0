/*
 * Shows a paged list of activities with pull-to-refresh and load-more, and opens a tapped activity
 * once the server has issued an authorization code. createView, initViews, initData and bindEvents
 * build the list. initData loads page 1 and starts a task that rewrites the refresh-time label
 * every minute. loadActivities requests a page; its callback updates totalCount and currentPage,
 * then passes the page to showPage. showPage merges the items, and updateList pushes them to the
 * adapter and sets load-more. A tap picks one of the item's links, and oauthAndOpen posts for a
 * code before openUrl launches the link through AppUtil.
 */
package com.velneto.app.fragment;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velneto.app.R;
import com.velneto.app.adapter.ActivityAdapter;
import com.velneto.app.bean.ActivityDto;
import com.velneto.app.bean.ActivityPage;
import com.velneto.app.bean.ActivityUrl;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.DialogCallback;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BaseMvpFragment;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.DateTimeUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.xlistview.XListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 最新活动
 *
 */
public class ActivityFrag extends BaseMvpFragment implements XListView.OnXListViewListener {
    private static final String TAG = ActivityFrag.class.getSimpleName();
    private View rootView;
    /**
     * pageSize is sent as the request count. pageIndex holds the last page asked for by load-more.
     * currentPage is the page the server last reported, and onLoadMore uses it to decide whether
     * more pages exist.
     */
    private int pageSize = 10, pageIndex = 1, currentPage;//一页条数……
    /**
     * Set from the response total; onLoadMore compares it with currentPage times pageSize.
     */
    private int totalCount = 0;//总总条数
    private XListView listView;
    private ActivityAdapter adapter;
    private Context context = null;
    private List<ActivityDto> dataList;
    /**
     * Set in createView and cleared by initData after the first load and timer start, so both run
     * once per created view.
     */
    private boolean firstLoad;
    /**
     * Guards loadActivities against reentry; it is cleared in the finally block once the request
     * has been handed to HttpClient.
     */
    boolean loading = false;
    /**
     * Guards oauthAndOpen the same way.
     */
    boolean oauthLoading = false;

    /**
     * Link and mode from the latest oauthAndOpen call, kept in fields so its response callback
     * reads them.
     */
    private String currentUrl;
    private boolean requireOauth;

    @Override
    public BasePresenter createPresenter() {
        // showPermissionDeniedDialog only returns a new DefaultPresenter.
        return showPermissionDeniedDialog();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        this.firstLoad = true;
        this.dataList = new ArrayList();
        this.rootView = inflater.inflate(R.layout.frag_main_message, container, false);
        // Stores the current time in milliseconds, as a string, under this key each time the view
        // is created.
        PreferenceStore.saveString(getActivity(), "RefreTimestmap_Msg", String.valueOf(System.currentTimeMillis()));
        return rootView;
    }

    @Override
    protected void initViews() {
        this.listView = (XListView) rootView.findViewById(R.id.msg_xlv);
        // Load-more stays off until updateList sees at least ten items.
        this.listView.setPullLoadEnable(false);

    }

    @Override
    protected void initData() {
        if (listView != null) {
            adapter = new ActivityAdapter();
            listView.setAdapter(adapter);

            if (firstLoad) {
                loadActivities(1);
                // A delay of 0 runs refreshTask at once; after that it re-posts itself every 60
                // seconds.
                handler.postDelayed(refreshTask, 0);//一分钟一次刷新
                firstLoad = false;
            }
        }
    }

    @Override
    protected void bindEvents() {
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new ActivityItemClickListener());
    }


    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            //每隔1分钟执行
            handler.postDelayed(this, 1000 * 60);
            // Updates the list's refresh-time label from the stored timestamp.
            openAppSettings();
        }
    };

    //刷新时间
    private void openAppSettings() {
        // getActivity is null once the fragment is detached, so the label is then left unchanged.
        FragmentActivity ctx = getActivity();
        if (ctx != null) {
            String timeFormat = String.valueOf(PreferenceStore.getMsgRefreshTimestamp(ctx));
            // Turns the stored millisecond value into the header's display text.
            timeFormat = DateTimeUtil.FormatDateForRefresh(timeFormat);
            listView.setRefreshTime(timeFormat);
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }


    private void loadActivities(int index) {
        // A call made while another is marked in progress is dropped, not queued.
        if (loading) return;
        loading = true;
        // Recorded before the request, so the requested page is known even before any response
        // arrives.
        this.currentPage = index;
        context = getActivity();
        final User user = getUser();
        // Without an attached activity or a signed-in user, no request is made and the guard is
        // released.
        if (context == null || user == null) {
            loading = false;
            return;
        }

        try {
            String url = UrlBean.getInstance().activityList_GET();
            HashMap<String, String> params = RequestParams.getInstance().getTokenParams();
            params.put("empid", String.valueOf(user.getId()));
            params.put("count", String.valueOf(pageSize));
            params.put("page", String.valueOf(index));
            params.put("domain_id", "1");

            HttpClient.getInstance().getWithParams(url, 0, params, new DialogCallback(context) {
                public void handleResponse(String response, int id) {
                    super.onResponse(response, id);
                    // Both pull indicators are stopped in every callback outcome, so the list does
                    // not stay in its loading state.
                    stopRefreshing();
                    if (StringUtil.isNotBlank(response)) {
                        ActivityPage page = new Gson().fromJson(response, ActivityPage.class);
                        totalCount = page.getTotal();
                        // The page number the server reports replaces the one requested.
                        currentPage = page.getPage();
                        showPage(page);
                    }
                }

                @Override
                public void onResponse(Object response, int id) {
                    handleResponse((String) response, id);
                }

                @Override
                public void onError(String error, int id) {
                    super.onError(error, id);
                    stopRefreshing();
                    // Rolls back to the page before the last load-more request. For example,
                    // pageIndex 3 gives currentPage 2, so the next load-more asks for page 3
                    // again.
                    currentPage = pageIndex - 1;
                }

                @Override
                public void onFailure(okhttp3.Call call, Exception exception, int id) {
                    super.onFailure(call, exception, id);
                    stopRefreshing();
                    ToastUtil.showCenter(context, "最新活动加载失败");
                    // Same rollback as onError, after the failure toast.
                    currentPage = pageIndex - 1;
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            loading = false;
        }
    }

    private void showPage(ActivityPage page) {
        if (dataList == null) dataList = new ArrayList();
        if (page != null) {
            // Page 1 replaces the list with the response's own list object; later pages are
            // appended to whatever the list holds.
            if (page.getPage() == 1) {
                dataList.clear();
                dataList = page.getData();
            } else {
                dataList.addAll(page.getData());
            }
        }
        updateList();
    }

    private void updateList() {
        if (dataList == null) dataList = new ArrayList();
        // An empty result gets one placeholder item flagged empty, so the adapter has a row to
        // render; a tap then reaches that placeholder.
        if (dataList.size() == 0) {
            ActivityDto dto = new ActivityDto();
            dto.setEmpty(true);
            dataList.add(dto);
            listView.setPullLoadEnable(false);
        } else if (dataList.size() < 10) {//不加载
            listView.setPullLoadEnable(false);
        } else {
            // Switched on only when it is currently off.
            if (!listView.getMEnablePullLoad())
                listView.setPullLoadEnable(true);
        }
        adapter.setActivities(dataList);
    }

    @Override
    public void onRefresh() {
        loadActivities(1);
    }

    @Override
    public void onLoadMore() {
        // More pages exist while the total exceeds pages seen times page size. With a total of 25
        // at page 2, 25 > 20, so page 3 loads. At page 3, 25 > 30 fails and the no-more hint
        // shows.
        if (this.totalCount > this.currentPage * this.pageSize) {
            pageIndex = currentPage + 1;
            loadActivities(pageIndex);
        } else {
            listView.stopLoadMore();
            listView.setLoadMoreHint("没有更多数据了");
        }
    }

    private void stopRefreshing() {
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
        // The label reads "just now" after each response until the minute task rewrites it from
        // the stored timestamp.
        this.listView.setRefreshTime("刚刚");
    }

    public DefaultPresenter showPermissionDeniedDialog() {
        return new DefaultPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initData posts the task again for the new view
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Resolves the tapped row to one link and hands it to oauthAndOpen.
     */
    class ActivityItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id, not the adapter position, indexes dataList.
            int pos = (int) id;
            ActivityDto dto = dataList.get(pos);
            if (dto != null) {
                String urlString = null;
                boolean requireOauth = false;
                List<ActivityUrl> urlList = dto.getUrls();
                // Scans links in order. A non-blank type "1" link opens directly and a non-blank
                // type "9" link needs a code appended; either one ends the scan. Any other entry
                // becomes the fallback, and later ones replace it. So [type 2 → A, type 9 → B]
                // yields B with oauth, and [type 2 → A, type 3 → C] yields C.
                for (ActivityUrl url : urlList) {
                    if (url == null) continue;
                    if ("1".equals(url.getType()) && StringUtil.isNotBlank(url.getUrl())) {//链接
                        urlString = url.getUrl();
                        requireOauth = false;
                        break;
                    } else if ("9".equals(url.getType()) && StringUtil.isNotBlank(url.getUrl())) {
                        urlString = url.getUrl();
                        requireOauth = true;
                        break;
                    } else {//备用链接
                        urlString = url.getUrl();
                        requireOauth = false;
                    }
                }
                // A blank result, such as a blank last fallback, opens nothing.
                if (StringUtil.isNotBlank(urlString)) {
                    oauthAndOpen(urlString, requireOauth, dto.getConsumer_key());
                }
            }
        }
    }

    /**
     * Posts for an authorization code for the chosen link, then opens the link with that code.
     */
    private void oauthAndOpen(String url, boolean requireOauth, String customer_key) {
        if (oauthLoading) return;
        final User user = getUser();
        if (user == null) {
            oauthLoading = false;
            return;
        }
        try {
            oauthLoading = true;
            currentUrl = url;
            this.requireOauth = requireOauth;
            // The request body is built from the link, the item's consumer key and the user id.
            String body = AppsOauthUtils.AppsOauth(url, customer_key, user.getId());
            String oauthUrl = UrlBean.getInstance().appOauth_POST();
            HttpClient.getInstance().postJson(oauthUrl, 1, body, new SilentCallback() {

                @Override
                public void onFailure(okhttp3.Call call, Exception exception, int id) {
                    ToastUtil.showCenter(getActivity(), exception.getMessage());
                }

                @Override
                public void onResponse(Object response, int id) {
                    handleResponse((String) response, id);
                }

                @Override
                public void onError(String error, int id) {
                    super.onError(error, id);
                }

                public void handleResponse(String response, int id) {
                    if (TextUtils.isEmpty(response)) {
                        ToastUtil.showCenter(getActivity(), "最新活动鉴权失败");
                        return;
                    }
                    Oauth2CodeDto dto = new Gson().fromJson(response, Oauth2CodeDto.class);
                    String code = dto.getCode();//转换code
                    // Oauth links get the code as a query parameter, joined with "&" when the link
                    // already has a query. So "page?x=1" becomes "page?x=1&code=C", and "page"
                    // becomes "page?code=C".
                    if (ActivityFrag.this.requireOauth) {
                        if (currentUrl.contains("?")) {
                            openUrl(currentUrl.concat("&code=").concat(code));
                        } else {
                            openUrl(currentUrl.concat("?code=").concat(code));
                        }
                    } else {

                        // Other links are built by UrlBean.activityDetail from the code and the
                        // link.
                        String activityDetailUrl = UrlBean.getInstance().activityDetail(code, currentUrl);
                        if (StringUtil.isNotBlank(currentUrl)) {
                            openUrl(activityDetailUrl);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            oauthLoading = false;
        } finally {
            oauthLoading = false;
        }
    }

    private void openUrl(String url) {
        LogUtils.logE(TAG, "最新活动跳转URL：" + url);
        FragmentActivity ctx = getActivity();
        if (ctx != null) {
            AppUtil.oauthOpenApp(ctx, url, 4);
        }
    }
}
