/*
 * Message list screen: initViews binds an XListView to a MessageAdapter and asks MessagePresenter
 * to load messages, and the presenter answers through showMessages. showMessages flattens each
 * message into one or more rows, sorts them newest first and appends a trailing "older messages"
 * row. Pull-to-refresh reloads the list, and load-more is disabled. Tapping a normal row opens
 * MessageImgTextActivity with that row's DTO. Tapping the trailing row requests authorization
 * through the presenter, and showOauth then builds the old-news URL and opens it in
 * WebViewTitleActivity, with isOauthing blocking repeated requests.
 */
package com.velneto.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velneto.app.R;
import com.velneto.app.adapter.MessageAdapter;
import com.velneto.app.bean.MessageItem;
import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.message.MessagePresenter;
import com.velneto.app.message.MessageView;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.xlistview.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息列表
 * 消息模块内页消息列表界面
 */
public class MessageDetailActivity extends BaseMvpActivity implements View.OnClickListener, MessageView, XListView.OnXListViewListener {

    private XListView listView;
    /**
     * Null until the first showMessages call; the click listener indexes into it, and each load
     * replaces it.
     */
    private List<MessageMobileDto> messages;//整合之后
    private MessageAdapter messageAdapter;
    /**
     * Set when the trailing row is tapped, and extended with code, enterprise and department in
     * showOauth.
     */
    private String detailUrl;
    /**
     * True from requestOauth until showOauth or showOauthState clears it; while it is set,
     * requestOauth returns early.
     */
    private boolean isOauthing = false;


    @Override
    public BasePresenter createPresenter() {
        return goBack();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.frag_detail_message);
        listView = (XListView) findViewById(R.id.frag_msg_detail_xlv);
        getBackView().setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        // messages is still null here; the adapter gets the real list later through setMessages.
        messageAdapter = new MessageAdapter(messages);
        listView.setAdapter(messageAdapter);
        listView.setXListViewListener(this);
        // Load-more is off, which is why onLoadMore is empty; only pull-to-refresh reloads.
        listView.setPullLoadEnable(false);

        loadMessages();
    }

    @Override
    protected void bindEvents() {
        listView.setOnItemClickListener(new MessageItemClickListener());
    }

    public MessagePresenter goBack() {
        return new MessagePresenter(this);
    }

    /**
     * 显示二级分类消息
     */
    @Override
    public void showMessages(List<MessageMobileDto> data) {
        messages = new ArrayList<>();
        //图文封装
        for (MessageMobileDto messageMobileDto : data) {
            // Type "1" text messages are added as they are; any other type is expanded from its
            // item JSON.
            if ("1".equals(messageMobileDto.getMsgType())) {
                //文本消息
                messages.add(messageMobileDto);
            } else {

                List<MessageItem> messageItems = null;
                if (messageMobileDto.getItemJson() != null) {
                    // Malformed JSON leaves messageItems null, so the check below skips the
                    // message.
                    try {
                        //消息项json格式不对时会异常，需要处理
                        messageItems = new Gson()
                                .fromJson(messageMobileDto.getItemJson(), new TypeToken<List<MessageItem>>() {
                                }.getType());
                    } catch (JsonSyntaxException e) {
                    }
                }
                // Messages whose item JSON is missing, invalid or empty produce no row.
                if (messageItems == null || messageItems.size() == 0) {
                    continue;
                }
                // A single item is copied into the message itself and flagged as single
                // image-text.
                if (messageItems.size() == 1) {
                    //单图文
                    MessageItem messageItem = messageItems.get(0);
                    messageMobileDto.setItemId(messageItem.getItemId());
                    messageMobileDto.setSingImgText(true);
                    messageMobileDto.setUrl(messageItem.getUrl());
                    messageMobileDto.setPicUrl(messageItem.getPicUrl());
                    messageMobileDto.setShowPic(messageItem.isShowPic());
                    messageMobileDto.setTitle(messageItem.getTitle());
                    messageMobileDto.setSummary(messageItem.getSummary());
                    messageMobileDto.setItemContent(messageItem.getItemContent());
                    messages.add(messageMobileDto);
                } else {
                    //多图文
                    for (int i = 0; i < messageItems.size(); i++) {
                        // The first item fills the original message as number 0; each later item
                        // becomes a new row copying its send time and name. Because
                        // Collections.sort is stable, rows of one group stay together and in
                        // order.
                        MessageItem messageItem = messageItems.get(i);
                        if (i == 0) {
                            messageMobileDto.setItemId(messageItem.getItemId());
                            messageMobileDto.setSingImgText(false);
                            messageMobileDto.setImgTextNum(i);//图文第n条
                            messageMobileDto.setUrl(messageItem.getUrl());
                            messageMobileDto.setPicUrl(messageItem.getPicUrl());
                            messageMobileDto.setShowPic(messageItem.isShowPic());
                            messageMobileDto.setTitle(messageItem.getTitle());
                            messageMobileDto.setSummary(messageItem.getSummary());
                            messageMobileDto.setItemContent(messageItem.getItemContent());
                            messages.add(messageMobileDto);//图文第1条
                        } else {
                            MessageMobileDto wxMobileMsgTemp = new MessageMobileDto();
                            wxMobileMsgTemp.setItemId(messageItem.getItemId());
                            wxMobileMsgTemp.setSendTime(messageMobileDto.getSendTime());
                            wxMobileMsgTemp.setName(messageMobileDto.getName());
                            wxMobileMsgTemp.setMsgType("2");//图文消息
                            // The item's messageId must be a numeric string, otherwise parseInt
                            // throws and the whole list fails to build.
                            wxMobileMsgTemp.setMessageId(Integer.parseInt(messageItem.getMessageId()));
                            wxMobileMsgTemp.setImgTextNum(i);
                            wxMobileMsgTemp.setUrl(messageItem.getUrl());
                            wxMobileMsgTemp.setPicUrl(messageItem.getPicUrl());
                            wxMobileMsgTemp.setShowPic(messageItem.isShowPic());
                            wxMobileMsgTemp.setTitle(messageItem.getTitle());
                            wxMobileMsgTemp.setSummary(messageItem.getSummary());
                            wxMobileMsgTemp.setItemContent(messageItem.getItemContent());
                            messages.add(wxMobileMsgTemp);//图文第2~n条
                        }

                    }
                }
            }
        }
        /**
         * 消息列表按发送时间倒序排序
         */
        Collections.sort(messages, new Comparator() {
            // Compares the send times' string forms in reverse, so order is chronological only
            // when they sort as text, e.g. fixed-width timestamps; a null time becomes "null".
            public int compare(Object o1, Object o2) {
                MessageMobileDto mobileMsg1 = (MessageMobileDto) o1;
                MessageMobileDto mobileMsg2 = (MessageMobileDto) o2;
                return String.valueOf(mobileMsg2.getSendTime()).compareTo(String.valueOf(mobileMsg1.getSendTime()));
            }
        });
        //添加查看更多老消息的项
        MessageMobileDto fatherMessage = new MessageMobileDto();
        // Added after sorting, so this empty-flagged row is always last; the click listener treats
        // it as the older-messages entry.
        fatherMessage.setEmpty(true);//设置为点击项
        messages.add(fatherMessage);
        messageAdapter.setMessages(messages);
    }


    /**
     * 授权码回调
     *
     * @param code 授权码
     */
    @Override
    public void showOauth(Oauth2CodeDto code) {
        // Cleared first, so even a null code lets a new request start.
        isOauthing = false;
        if (code != null) {
            String codeStr = code.getCode();
            //此处为判断detailUrl有无问号，以决定传递授权码所需使用的"？"
            if (StringUtil.isNotBlank(detailUrl)) {
                if (detailUrl.contains("?")) {
                    // Example: ".../news" becomes ".../news?code=C&enterpriseid=E&departmentid=D";
                    // the last two always use "&" because a "?" is present by this point.
                    detailUrl += ("&code=" + codeStr);
                } else {
                    detailUrl += ("?code=" + codeStr);
                }
                detailUrl += ("&enterpriseid=" + getCurUser().getEnterpriseid()) + "&departmentid=" + getCurUser().getDepartmentid();
                openWebView(detailUrl);
            }
        }
    }

    private void openWebView(String uri) {
        Intent intent = new Intent();
        intent.setClass(this, WebViewTitleActivity.class);
        intent.putExtra("URL", uri);
        intent.putExtra("TARGET", 4);
        AppUtil.startActivity(this, intent);
    }

    /***
     * 请求正在加载
     *
     * @param status 是否正在授权
     */
    @Override
    public void showOauthState(Boolean status) {
        isOauthing = status;
    }

    @Override
    public void showLoading() {
        showProgressDialog(false, "正在加载...");
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
        // Also stops the pull-to-refresh header, so a refresh ends when loading ends.
        finishRefresh();
    }

    @Override
    public void showToast(String msg) {
        super.showToast(msg);
    }

    @Override
    public void onRefresh() {
        loadMessages();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 开始加载消息
     **/
    private void loadMessages() {
        ((MessagePresenter) presenter).loadMessages();

    }

    private void finishRefresh() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                Intent intent = new Intent();
                intent.putExtra("result", "ok");
                // Returns result code 2 with "result" set to "ok" before finishing.
                setResult(2, intent);
                finish();
                break;

        }
    }

    /**
     * 请求授权
     *
     * @param toUrl 待授权的URL地址
     */
    private void requestOauth(String toUrl, String watermark) {
        if (isOauthing) {
            return;
        }
        isOauthing = true;
        User user = getCurUser();
        if (user == null) {
            isOauthing = false;
            ToastUtil.showCenter(this, R.string.no_user);
        } else {
            // Builds the authorization JSON with the given watermark and user id; the presenter
            // reports back through showOauth and showOauthState.
            String params = AppsOauthUtils.AppsOauth(toUrl, watermark, user.getId());
            ((MessagePresenter) presenter).requestOauth(params);
        }
    }


    /**
     * Click positions are one higher than indexes in messages, so position 1 maps to
     * messages.get(0).
     */
    class MessageItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * 列表点击事件
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //转到图文详情界面
            MessageMobileDto messageMobileDto = messages.get(position - 1);
            // The trailing row starts authorization for the old-news address, but only when that
            // address is not blank.
            if (messageMobileDto.isEmpty()) {
                //检查消息平台地址是否存在，申请授权
                detailUrl = UrlBean.getInstance().getOldNews_Url();
                if (StringUtil.isNotBlank(detailUrl)) {
                    requestOauth(detailUrl, "1");
                }
            } else {
                Intent intent = new Intent(MessageDetailActivity.this, MessageImgTextActivity.class);
                // The DTO travels as an extra keyed by its class name, so the receiving activity
                // must read it with the same key.
                intent.putExtra(MessageMobileDto.class.getName(), messageMobileDto);
                AppUtil.startActivity(MessageDetailActivity.this, intent);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
