/*
 * Renders a list of messages, choosing one of six row layouts for each: a history link for
 * placeholder entries, a text bubble, an application notice, a single picture-text card, or the
 * lead or following part of a multi picture-text group. getView ignores convertView and inflates a
 * fresh layout on every call, so no holder or view type is needed. Avatars load through one image
 * loader and picture-text images through another with its own default image.
 */
package com.velneto.app.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.DateTimeUtil;
import com.velneto.app.util.ImageloaderUtil;
import com.velneto.app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
	private List<MessageMobileDto> messages;
	private ImageloaderUtil defaultImageLoader = new ImageloaderUtil(R.mipmap.head_default, R.mipmap.head_default, R.mipmap.head_default);
	private ImageloaderUtil appTypeImageLoader = new ImageloaderUtil(R.mipmap.app_type_default, R.mipmap.app_type_default, R.mipmap.app_type_default);
	
	/**
	 * A null list becomes a new empty list; any other list is kept by reference and later cleared
	 * and refilled by setMessages.
	 */
	public MessageAdapter(List<MessageMobileDto> messages) {
		if (messages == null) {
			this.messages = new ArrayList<MessageMobileDto>();
		} else {
			this.messages = messages;
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		MessageMobileDto message = messages.get(position);
		// The branches are tried in order, so a text message (msgType "1") shows as text even when
		// its sender type is "3". Only messages that match none of the earlier tests reach the
		// multi picture-text layouts.
		if (message.isEmpty()) { // 空数据列
			itemView = inflater.inflate(R.layout.frag_message_oldnews, null);
			TextView titleText = (TextView)itemView.findViewById(R.id.message_oldnews_tv_title);
			titleText.setText("查看历史消息");
		} else if ("1".equals(message.getMsgType())) { // 文字消息
			itemView = inflater.inflate(R.layout.frag_message_item_text, null);
			ImageView userHeaderImage = (ImageView)itemView.findViewById(R.id.message_item_text_iv_userhead);
			defaultImageLoader.getImageLoader(message.getIcon(), userHeaderImage);
			TextView sendtimeText = (TextView)itemView.findViewById(R.id.message_item_text_tv_sendtime);
			String sendtime = DateTimeUtil.FormatDateForRefresh(message.getSendTime());
			sendtimeText.setText(sendtime);
			TextView chatcontentText = (TextView)itemView.findViewById(R.id.message_item_text_tv_chatcontent);
			chatcontentText.setText(message.getTextContent());
		} else if ("3".equals(message.getSenderType())) {
			
			itemView = inflater.inflate(R.layout.frag_message_item_app, null);
			TextView sendtimeText = (TextView)itemView.findViewById(R.id.message_item_app_tv_sendtime);
			String sendtime = DateTimeUtil.FormatDateForRefresh(message.getSendTime());
			sendtimeText.setText(sendtime);
			TextView titleText = (TextView)itemView.findViewById(R.id.message_item_app_tv_title);
			// When the deleted flag is the string "true" the title is hidden; any other value,
			// including null, shows the title.
			if("true".equals(message.getDeleted())){
				titleText.setVisibility(View.GONE);
			}else{
				titleText.setText(message.getTitle());
			}
			TextView contentText = (TextView)itemView.findViewById(R.id.message_item_app_tv_content);
			// Opening img tags are removed before Html.fromHtml renders the remaining markup.
			contentText.setText(Html.fromHtml(removeHtmlTags(message.getItemContent(), "img")));
			
			// Without a URL, both the link label and its divider line are hidden.
			if(StringUtil.isBlank(message.getUrl())){
				TextView linkText = (TextView)itemView.findViewById(R.id.message_item_app_link);
				linkText.setVisibility(View.GONE);
				View lineView = itemView.findViewById(R.id.message_item_app_line);
				lineView.setVisibility(View.GONE);
			}
			
		} else if (message.isSingImgText()) { // 单图文
			itemView = inflater.inflate(R.layout.frag_message_item_single, null);
			TextView sendtimeText = (TextView)itemView.findViewById(R.id.message_item_single_tv_sendtime);
			String sendtime = DateTimeUtil.FormatDateForRefresh(message.getSendTime());
			sendtimeText.setText(sendtime);
			TextView titleText = (TextView)itemView.findViewById(R.id.message_item_single_tv_title);
			titleText.setText(message.getTitle());
			TextView timeText = (TextView)itemView.findViewById(R.id.message_item_single_tv_time);
			timeText.setText(DateTimeUtil.FormatDateForRefresh(message.getSendTime()));
			TextView contentText = (TextView)itemView.findViewById(R.id.message_item_single_tv_content);
			contentText.setText(message.getSummary());
			ImageView iconImage = (ImageView)itemView.findViewById(R.id.message_item_single_image);
			appTypeImageLoader.getImageLoader(message.getPicUrl(), iconImage);
		} else { // 多图文
			// A number of 0 marks the lead entry of a group, which gets the large layout with a
			// send time; any other number uses the compact follow-on layout without a time.
			if (message.getImgTextNum() == 0) { //多图文首条
				itemView = inflater.inflate(R.layout.frag_message_item_multiple, null);
				TextView sendtimeText = (TextView)itemView.findViewById(R.id.message_item_multiple_tv_sendtime);
				String sendtime = DateTimeUtil.FormatDateForRefresh(message.getSendTime());
				sendtimeText.setText(sendtime);
				TextView titleText = (TextView)itemView.findViewById(R.id.message_item_multiple_tv_title);
				titleText.setText(message.getTitle());
				ImageView iconImage = (ImageView)itemView.findViewById(R.id.message_item_multiple_tv_image);
				appTypeImageLoader.getImageLoader(message.getPicUrl(), iconImage);
			} else { // 多图文次条
				itemView = inflater.inflate(R.layout.frag_message_item_multiple_item, null);
				TextView titleText = (TextView)itemView.findViewById(R.id.message_item_multiple_item_tv_title);
				titleText.setText(message.getTitle());
				ImageView iconImage = (ImageView)itemView.findViewById(R.id.message_item_multiple_item_image);
				appTypeImageLoader.getImageLoader(message.getPicUrl(), iconImage);
			}
		}
		return itemView;
	}
	
	/**
	 * Copies the elements into the held list and notifies the view; a null argument throws from
	 * addAll.
	 */
	public void setMessages(List<MessageMobileDto> messages) {
		this.messages.clear();
		this.messages.addAll(messages);
		notifyDataSetChanged();
	}

	//批量去除指定名称的开始标签
	public static String removeHtmlTags(String content, String tagname){
		if(!StringUtil.isBlank(content)){
			String tag="<\\s*"+tagname+"\\s+([^>]*)\\s*>";
			Pattern pattern=Pattern.compile(tag);
			Matcher matcher=pattern.matcher(content);
			StringBuffer sb=new StringBuffer();
			boolean found=matcher.find();
			while (found) {
				// Each match is replaced by nothing, and appendTail then adds the text after the
				// last match.
				matcher.appendReplacement(sb, "");
				found=matcher.find();
			}
			matcher.appendTail(sb);
			content=sb.toString();
		}
		return content;
	}

}
