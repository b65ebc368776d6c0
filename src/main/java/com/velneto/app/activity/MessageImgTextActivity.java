/*
 * Shows one image-and-text message passed in through the launching Intent: its title, send time,
 * sender, an optional picture, an optional "read original" link and an HTML body rendered in a
 * WebView. initData inflates the layout and finds the views, and initViews fills them, so the
 * views must exist before initViews runs. The body comes from the message itself when it has
 * content. When it has none but has an item id, the MessageDetailPresenter from createPresenter
 * fetches the item and calls back showDetail with a JSON string, which reaches the same
 * loadHtmlContent path.
 */
package com.velneto.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velneto.app.R;
import com.velneto.app.bean.MessageItem;
import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.message2.MessageDetailPresenter;
import com.velneto.app.message2.MessageDetailView;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.util.DateTimeUtil;
import com.velneto.app.util.ImageloaderUtil;
import com.velneto.app.util.StringUtil;

/**
 * 图文消息
 */
public class MessageImgTextActivity extends BaseMvpActivity implements MessageDetailView {

    private WebView contentWebView;
    private TextView urlView, titleText, sendTimeText, nameText, toolbarTitle;
    private ImageView picView;
    private MessageMobileDto messageData = null;
    /**
     * The same default mipmap is passed for all three constructor arguments.
     */
    private ImageloaderUtil imageLoader = new ImageloaderUtil(R.mipmap.app_type_default, R.mipmap.app_type_default, R.mipmap.app_type_default);

    @Override
    public com.velneto.app.mvpbase.BasePresenter createPresenter() {
        // goBack builds a MessageDetailPresenter bound to this view. loadItemById later casts
        // presenter back to that type, so the two must stay in step.
        return goBack();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.frag_imgtext_message);
        contentWebView = (WebView) findViewById(R.id.imgtext_message_tv_textcontent);
        //WebView配置
        openAppSettings();
        urlView = (TextView) findViewById(R.id.imgtext_message_tv_url);
        //标题
        titleText = (TextView) findViewById(R.id.imgtext_message_tv_title);
        //时间
        sendTimeText = (TextView) findViewById(R.id.imgtext_message_tv_sendtime);
        //发送人
        nameText = (TextView) findViewById(R.id.imgtext_message_tv_name);
        //图片
        picView = (ImageView) findViewById(R.id.imgtext_messagemessage_tv_image);
        getBackView().setVisibility(View.VISIBLE);
        toolbarTitle = getTitleView();
    }

    /**
     * Must run after contentWebView is found in initData and before any content is loaded into it.
     */
    private void openAppSettings() {
        contentWebView.setWebChromeClient(new WebChromeClient());

        WebSettings ws = contentWebView.getSettings();
        //启用支持 javascript
        ws.setJavaScriptEnabled(true);
        //自适应屏幕
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //5.0以上允许页面中同时加载Http和Https资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        toolbarTitle.setText(title);
    }

    @Override
    protected void initViews() {
        // 通过跳转界面传递数据
        Intent intent = getIntent();
        // The message is keyed by the fully qualified class name of MessageMobileDto, so the
        // sender must use the same key. A missing extra leaves messageData null, and every view
        // keeps its layout state.
        messageData = (MessageMobileDto) intent.getSerializableExtra(MessageMobileDto.class.getName());

        if (messageData != null) {
            // 标题
            titleText.setText(messageData.getTitle());
            sendTimeText.setText(DateTimeUtil.FormatDateForRefresh(messageData.getSendTime()));
            nameText.setText(messageData.getName());

            // The picture view is only made visible when the message asks for it; otherwise it
            // keeps the visibility from the layout.
            if (messageData.isShowPic()) {
                picView.setVisibility(View.VISIBLE);
                imageLoader.getImageLoader(messageData.getPicUrl(), picView);
            }

            if (StringUtil.isNotBlank(messageData.getUrl())) {
                // The URL is HTML-escaped before it goes inside the href, so quotes or angle
                // brackets in it cannot break the anchor markup. LinkMovementMethod is what makes
                // the link respond to taps.
                urlView.setText(Html.fromHtml("<a href='" + TextUtils.htmlEncode(messageData.getUrl()) + "'>阅读原文</a>"));
                urlView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            //优先使用内容
            if (StringUtil.isBlank(messageData.getItemContent())) {
                //如果没有内容，则根据ID查询 资讯
                if (StringUtil.isNotBlank(messageData.getItemId())) {
                    // Inline content wins; an item id is only used when the content is blank. If
                    // both are blank, the WebView stays empty.
                    loadItemById(messageData.getItemId());
                }
            } else {
                loadHtmlContent(messageData.getItemContent());
            }

        }
    }

    private void loadItemById(String itemId) {
        ((MessageDetailPresenter) presenter).loadDetail(itemId);
    }

    /*
    * 加载内容
    */
    private void loadHtmlContent(String itemContent) {
        if (StringUtil.isNotBlank(itemContent)) {
            // Every "<img" gets an inline max-width style so images shrink to the WebView width.
            // For example, "<img src=a.png>" becomes "<img style='max-width:100%;' src=a.png>".
            itemContent = itemContent.replace("<img", "<img" + " " + "style='max-width:100%;'");
            contentWebView.loadDataWithBaseURL(null, itemContent, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void bindEvents() {
    }

    public MessageDetailPresenter goBack() {
        return new MessageDetailPresenter(this);
    }

    @Override
    public void showDetail(String s) {
        //显示请求到的数据
        try {
            if (StringUtil.isNotBlank(s)) {
                // The presenter's reply is parsed with fastjson as a MessageItem. A blank string,
                // a null parse result or any exception during parsing or loading leaves the
                // WebView unchanged.
                MessageItem item = JSONObject.parseObject(s, MessageItem.class);
                if (item != null) {
                    loadHtmlContent(item.getItemContent());
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void showLoading() {
        // 显示弹出框
        showProgressDialog(false, "请求数据...");
    }

    @Override
    public void hideLoading() {
        // 隐藏弹出框
        dismissProgressDialog();
    }

    @Override
    public void showToast(String s) {
        super.showToast(s);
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
