/*
 * Builds the message-center list with one row per menu entry, picking a layout from the entry's
 * flags. The choices are a placeholder, the message-management entry, a system notification, the
 * entry with a fixed icon, or a simple name-and-icon row. The separately supplied message list
 * only feeds the preview on the management row, which shows the first message's time and text.
 * setData replaces both lists together and redraws; convertView is ignored, so each row is
 * inflated anew, and unread badges go through setUnreadCount.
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
import com.velneto.app.bean.MessageItem;
import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.MsgMenu;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.DateTimeUtil;
import com.velneto.app.util.ImageloaderUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MessageMenuAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
	/**
	 * Only the first element is ever read, for the management row's preview; this list adds no
	 * rows.
	 */
	private List<MessageMobileDto> messages = new ArrayList<MessageMobileDto>(); // 消息管理动态信息
	private List<MsgMenu> menus = new ArrayList<MsgMenu>();
	private ImageloaderUtil imageLoader = new ImageloaderUtil(R.mipmap.head_default,R.mipmap.head_default, R.mipmap.head_default);
	
	@Override
	public int getCount() {
		return menus.size();
	}

	@Override
	public Object getItem(int position) {
		return menus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		MsgMenu menu = menus.get(position);
		// Branches are checked in order, so an entry with menuId "1" is treated as the management
		// row even if its notification flag is also "1".
		if (menu.isEmpty()) {
			itemView = inflater.inflate(R.layout.frag_message, null);
		} else if("1".equals(menu.getMenuId())){// 消息管理菜单
			itemView = inflater.inflate(R.layout.frag_message_item, null);
			TextView menuNameText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_title);
			menuNameText.setText(menu.getName());
			ImageView menuIconImage = (ImageView)itemView.findViewById(R.id.frag_message_item_appimg);
			imageLoader.getImageLoader(menu.getIcon(), menuIconImage);
			TextView unreadCountText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_unread);
			// With no messages, the row keeps the layout's own time, preview and badge, because
			// the unread count is only set inside this block.
			if (messages != null && messages.size() > 0) {
				MessageMobileDto dto = messages.get(0);
				TextView timeText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_time);
				String time = DateTimeUtil.FormatDateForRefresh(dto.getSendTime());
				timeText.setText(time);
				TextView chatText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_curtness);
				if("1".equals(dto.getMsgType())){
					chatText.setText(dto.getTextContent());//最新消息记录的文本消息
					chatText.setVisibility(View.VISIBLE);
				}else{
					try{
						String itemJson = dto.getItemJson();//最新消息记录的图文消息
						Gson gson = new Gson();
						// Non-text messages hold their items as a JSON array, and the first item's
						// title becomes the preview. Malformed JSON shows "...", an empty array
						// leaves the preview text as laid out, and finally makes the preview
						// visible in every case.
						List<MessageItem> items = gson.fromJson(itemJson, new TypeToken<List<MessageItem>>(){}.getType());
						if(items!=null&&items.size() > 0){
							MessageItem item = items.get(0);
							chatText.setText(item.getTitle());
						}
					}catch(Exception e){
						chatText.setText("...");
					}finally{
						chatText.setVisibility(View.VISIBLE);
					}
				}
				setUnreadCount(menu.getUnreadCount(), unreadCountText);
			}
		}else if ("1".equals(menu.getNotification())) { // 系统通知
			itemView = inflater.inflate(R.layout.frag_message_item, null);
			TextView menuNameText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_title);
			menuNameText.setText(menu.getName());
			ImageView menuIconImage = (ImageView)itemView.findViewById(R.id.frag_message_item_appimg);
			imageLoader.getImageLoader(menu.getIcon(), menuIconImage);
			TextView unreadCountText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_unread);
			TextView sendtimeText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_time);
			String time = DateTimeUtil.FormatDateForRefresh(menu.getSendTime());
			sendtimeText.setText(time);
			TextView curtnessText = (TextView)itemView.findViewById(R.id.frag_message_item_tv_curtness);
			curtnessText.setText(menu.getContent());
			curtnessText.setVisibility(View.VISIBLE);
			
			setUnreadCount(menu.getUnreadCount(), unreadCountText);
		} else if ("0".equals(menu.getMenuId())) {
			itemView = inflater.inflate(R.layout.frag_message_unique, null);
			TextView menuNameText = (TextView)itemView.findViewById(R.id.frag_message_unique_tv_title);
			menuNameText.setText(menu.getName());
			ImageView imageView = (ImageView)itemView.findViewById(R.id.frag_message_unique_appimg);
			// This row always uses the bundled message icon instead of loading the entry's icon
			// URL.
			imageView.setImageResource(R.mipmap.icon_message);
			TextView unreadCountText = (TextView)itemView.findViewById(R.id.frag_message_unique_tv_unread);
			TextView sendtimeText = (TextView)itemView.findViewById(R.id.frag_message_unique_tv_time);
			String time = DateTimeUtil.FormatDateForRefresh(menu.getSendTime());
			sendtimeText.setText(time);
			TextView curtnessText = (TextView)itemView.findViewById(R.id.frag_message_unique_tv_curtness);
			curtnessText.setText(menu.getContent());
			setUnreadCount(menu.getUnreadCount(), unreadCountText);
		} else {
			itemView = inflater.inflate(R.layout.frag_message_item_simple, null);
			TextView menuNameText = (TextView)itemView.findViewById(R.id.frag_message_item_simple_tv_title);
			menuNameText.setText(menu.getName());
			ImageView menuIconImage = (ImageView)itemView.findViewById(R.id.frag_message_item_simple_appimg);
			imageLoader.getImageLoader(menu.getIcon(), menuIconImage);
		}
		
		return itemView;
	}
	
	/**
	 * Shows the badge only for positive counts: 7 shows "7", 150 shows "99" with a superscript
	 * plus, and zero or a negative count leaves the view's visibility and text as inflated.
	 */
	private void setUnreadCount(int unreadCount, TextView unreadCountText){
		if (unreadCount > 0) {
			unreadCountText.setVisibility(View.VISIBLE);
			if(unreadCount > 99){
				unreadCountText.setText(Html.fromHtml("99<sup>+</sup>"));
			}else{
				unreadCountText.setText(""+unreadCount);
			}
		}
	}
	
	/**
	 * Null messages are treated as none, but menus must not be null because addAll throws on null.
	 * Both lists are copied into the adapter's own lists before a single notification.
	 */
	public void setData(List<MessageMobileDto> messages, List<MsgMenu> menus) {
		this.messages.clear();
		if (messages != null) {
			this.messages.addAll(messages);
		}
		this.menus.clear();
		this.menus.addAll(menus);
		notifyDataSetChanged();
	}
	
}
