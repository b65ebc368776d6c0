/*
 * Shows a list of message menus. On first data setup and on each pull-to-refresh it asks the
 * MenuAuthPresenter for menus, and onMsgMenuLoaded caches them as JSON, merges in cached messages
 * and passes both lists to the adapter. Tapping a row either opens a detail screen for menu id "1"
 * or requests an OAuth code; onOauthCodeLoaded appends that code to the selected menu's URL and
 * opens a web page. Rows with unread items may also send a status update through checkAuth, and
 * onAuthChecked reloads the menus when it receives true. The loading flag and selectedMenu carry
 * state from the tap handler into these presenter callbacks.
 */
package com.velneto.app.fragment;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velneto.app.R;
import com.velneto.app.activity.MessageDetailActivity;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.adapter.MessageMenuAdapter;
import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.MsgMenu;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.menuauth.MenuAuthPresenter;
import com.velneto.app.menuauth.MenuAuthView;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.BaseMvpFragment;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.xlistview.XListView;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageFrag extends BaseMvpFragment implements MenuAuthView, XListView.OnXListViewListener {

    private View contentView;
    private XListView listView;
    private MessageMenuAdapter adapter;

    /**
     * Replaced by the cached list on every menu load, then sorted newest first by
     * loadCachedMessages.
     */
    private List<MessageMobileDto> messages = new ArrayList<>();
    private List<MsgMenu> menus;
    private MsgMenu selectedMenu;

    /**
     * Set while an OAuth code request is outstanding, so repeated taps send only one request.
     * onOauthCodeLoaded and the no-user case clear it, and onAuthFinished sets it to whatever
     * value it is given.
     */
    private boolean loading = false;

    /**
     * Optional receiver for the unread sum; stays null until setUnreadListener is called, and
     * computeUnreadTotal then skips the notification.
     */
    private UnreadCountListener unreadListener = null;

    public interface UnreadCountListener {
        void onUnreadCountChanged(int count);
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        contentView = inflater.inflate(R.layout.frag_main_message, container, false);
        return contentView;
    }

    @Override
    protected void initViews() {
        listView = (XListView) contentView.findViewById(R.id.msg_xlv);
        listView.setPullLoadEnable(false);
    }

    @Override
    protected void initData() {
        // Without the list found in initViews, no adapter is attached and no menus are requested.
        if (null == listView) {
            return;
        }
        adapter = new MessageMenuAdapter();
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);

        // The adapter exists before the first request is sent, so onMsgMenuLoaded always has one
        // to fill.
        loadMenus();
    }

    // 读取缓存的消息并按发送时间倒序排列
    private void loadCachedMessages() {
        // The field is replaced with the stored list rather than merged into it.
        messages = PreferenceStore.getFocusList(getActivity());
        if (messages.size() > 0) {
            Collections.sort(messages, new Comparator() {
                @Override
                public int compare(Object ob1, Object ob2) {
                    return compareByTime((MessageMobileDto) ob1, (MessageMobileDto) ob2);
                }

                public int compareByTime(MessageMobileDto msg1, MessageMobileDto msg2) {
                    String time1 = String.valueOf(msg1.getSendTime());
                    String time2 = String.valueOf(msg2.getSendTime());
                    // The arguments are swapped so the larger string sorts first. For example,
                    // "1700000002000" comes before "1700000001000", which gives newest first for
                    // times with the same digit count.
                    return time2.compareTo(time1);
                }
            });
        }
    }

    @Override
    protected void bindEvents() {
        listView.setOnItemClickListener(new ItemClickListener());
    }

    public MenuAuthPresenter newPresenter() {
        return new MenuAuthPresenter(this);
    }

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        dismissLoadingDialog();
    }

    @Override
    public void showToast(String msg) {
        super.showToast(msg);
        // Any message shown through this view also ends the pull-to-refresh animation, so a
        // refresh that finishes with a message gets closed too.
        stopRefreshDelayed();
    }

    @Override
    public void onMsgMenuLoaded(List<MsgMenu> result) {
        //更新缓存
        String meunJsonBean = new Gson().toJson(result);
        // The cache is written before the null and empty cases are handled, so it holds exactly
        // what the presenter returned.
        PreferenceStore.saveString(getActivity(), "MsgMenu", meunJsonBean);

        this.menus = result;
        if (null == menus) {
            menus = new ArrayList<>();
        }
        // An empty result gets one placeholder menu flagged as empty. In that case the unread
        // total is not recomputed, and the listener keeps the last value it was given.
        if (menus.size() == 0) {
            MsgMenu def = new MsgMenu();
            def.setEmpty(true);
            menus.add(def);
        } else {
            computeUnreadTotal();
        }
        loadCachedMessages();

        // Messages are reloaded from the cache on every menu load, so the adapter always receives
        // both lists together.
        adapter.setData(messages, menus);
        stopRefreshDelayed();
    }

    private void loadMenus() {
        ((MenuAuthPresenter) presenter).loadMsgMenus();
    }

    private void stopRefreshDelayed() {
        // The Handler posts to the calling thread's looper. About 2000 ms later it stops the
        // refresh header and sets its time label.
        Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.stopRefresh();
                listView.setRefreshTime("刚刚");
            }
        }, 2000);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only reloads menus. onMsgMenuLoaded or showToast ends the animation.
        loadMenus();
    }

    /**
     * Left empty because initViews disables pull-to-load.
     */
    @Override
    public void onLoadMore() {

    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions are one ahead of menu indexes; for example, position 1 maps to
            // menus[0].
            selectedMenu = menus.get(position - 1);
            // Menu id "1" opens the detail screen. Otherwise a notification flag of "1" or a menu
            // id of "0" triggers OAuth plus a status update, and every other menu gets OAuth only.
            if ("1".equals(selectedMenu.getMenuId())) {
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                intent.putExtra(MsgMenu.class.getName(), selectedMenu);
                // Request code 2 is matched in onActivityResult, which reloads the menus when the
                // detail screen returns.
                startActivityForResult(intent, 2);
                updateNotificationStatus(selectedMenu.getMenuId(), "0", selectedMenu.getUnreadCount());
            } else if ("1".equals(selectedMenu.getNotification())) {
                requestOauth(selectedMenu.getUrl(), selectedMenu.getConsumerKey());
                updateNotificationStatus(selectedMenu.getMenuId(), "0", selectedMenu.getUnreadCount());
            } else {
                if ("0".equals(selectedMenu.getMenuId())) {
                    if (StringUtil.isNotBlank(selectedMenu.getUrl())) {
                        requestOauth(selectedMenu.getUrl(), selectedMenu.getConsumerKey());
                    }
                    // Unlike the other branches, this sends the menu's own notification id instead
                    // of "0". The status update happens even when the URL is blank and no OAuth
                    // request is made.
                    updateNotificationStatus(selectedMenu.getMenuId(), selectedMenu.getNotificationId(), selectedMenu.getUnreadCount());
                } else {
                    requestOauth(selectedMenu.getUrl(), selectedMenu.getConsumerKey());
                }
            }
        }
    }

    private void requestOauth(String url, String consumerKey) {
        // A tap made while a code request is pending is ignored.
        if (!loading) {
            loading = true;
            User user = getUser();
            if (null == user) {
                loading = false;
                ToastUtil.showCenter(getActivity(), R.string.no_user);
            } else {
                // The request body is built from the menu URL, its consumer key and the current
                // user's id.
                String param = AppsOauthUtils.AppsOauth(url, consumerKey, user.getId());
                ((MenuAuthPresenter) presenter).requestOauthCode(param);
            }
        }
    }

    @Override
    public void onOauthCodeLoaded(Oauth2CodeDto code) {
        loading = false;
        if (null != code) {
            String realCode = code.getCode();
            // The target comes from selectedMenu, set by the last tap, and not from the URL the
            // request was built with.
            if (null != selectedMenu) {
                String navigateUrl = selectedMenu.getUrl();
                // The code is joined with "&" or "?". For example, "a/b" becomes
                // "a/b?code=X&enterpriseid=E&departmentid=D", and "a/b?x=1" becomes
                // "a/b?x=1&code=X&enterpriseid=E&departmentid=D".
                if (navigateUrl.contains("?")) {
                    navigateUrl += "&code=" + realCode;
                } else {
                    navigateUrl += "?code=" + realCode;
                }
                navigateUrl += "&enterpriseid=" + getUser().getEnterpriseid() + "&departmentid=" + getUser().getDepartmentid();
                openWebPage(navigateUrl);
            }
        }
    }

    @Override
    public void onAuthChecked(Boolean authed) {
        // A confirmed status update refreshes the menus, so unread counts reflect the change.
        if (authed) {
            ((MenuAuthPresenter) presenter).loadMsgMenus();
        }
    }

    @Override
    public void onAuthFinished(Boolean result) {
        loading = result;
    }

    private void openWebPage(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewTitleActivity.class);
        intent.putExtra("URL", url);
        // The web page activity receives the URL and a fixed TARGET value of 4.
        intent.putExtra("TARGET", 4);

        AppUtil.startActivity(getActivity(), intent);
    }

    private void updateNotificationStatus(String menuId, String notificationId, Integer unReadCount) {
        try {
            // Only rows with a positive unread count send an update. A null count fails the
            // unboxing here, lands in the catch, and no request is sent.
            if (unReadCount > 0) {
                // The template's indexed placeholders are filled in order: menu id, user id,
                // notification id, then "1".
                String updateUrl = MessageFormat.format(UrlBean.getInstance().updateNotificationStatus_POST(),
                        menuId, String.valueOf(getUser().getId()), notificationId, "1");
                ((MenuAuthPresenter) presenter).checkAuth(updateUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail screen's request code triggers a reload, and it does so whatever the
        // result code is.
        switch (requestCode) {
            case 2:
                loadMenus();
                break;
        }
    }

    private void computeUnreadTotal() {
        int total = 0;
        for (MsgMenu msg : menus) {
            // Null counts are skipped. For example, counts 3, null and 2 give a total of 5.
            total = msg.getUnreadCount() != null ? (total + msg.getUnreadCount()) : total;
        }
        if (null != unreadListener) {
            unreadListener.onUnreadCountChanged(total);
        }
    }

    public void setUnreadListener(UnreadCountListener unreadListener) {
        this.unreadListener = unreadListener;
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
