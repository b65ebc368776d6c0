/*
 * Static wrappers over one private SharedPreferences file named by prefsName, holding plain values
 * and JSON strings that Gson turns into beans. Every write uses commit, which blocks and returns
 * whether the write succeeded. saveString and getString share keys, and the list readers expect
 * their keys to hold JSON arrays. On a missing key, getAppList and getFocusList return empty lists
 * while getMsgMenuList returns null.
 */
package com.velneto.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.MsgMenu;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.bean.User;
import com.velneto.app.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceStore {
	/**
	 * Public and mutable. Changing it moves every method here to another file.
	 */
	public static String prefsName="appPreferences";

	public static boolean saveString(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		return edit.commit();
	}
	public static String getString(Context context, String key,String defValue) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}
	public static boolean saveBoolean(Context context, String key, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(key, value);
		return edit.commit();
	}
	public static boolean getBoolean(Context context, String key,boolean defValue) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defValue);
	}

	/**
	 * Removes every key in the file, CurUser included.
	 */
	public static boolean clearPreferences(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		edit.clear();
		return edit.commit();
	}

	/*
	 * 缓存用户信息
	 */
	public static boolean saveCurUser(Context context, String jsonStr) {
		SharedPreferences.Editor edit = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE).edit();
		return edit.putString("CurUser", jsonStr).commit();
	}

	/*
	 * 从缓存中获取用户信息
	 */
	public static User getCurUser(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		String jsonStr = preferences.getString("CurUser", "");
		Gson gson = new Gson();
		// When nothing is stored, jsonStr is "", and Gson returns null for empty input, so the
		// caller gets null.
		User user = gson.fromJson(jsonStr, User.class);
		return user;
	}

	/*
	 * 从缓存中获取应用列表
	 */
	public static List<OrderAppInfoDto> getAppList(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		String jsonStr = preferences.getString("Apps", "");
		List<OrderAppInfoDto> appList = new ArrayList<OrderAppInfoDto>();
		// An absent key leaves the empty list in place.
		if (!"".equals(jsonStr)) {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<OrderAppInfoDto>>() {
			}.getType();
			appList = gson.fromJson(jsonStr, listType);
		}
		return appList;
	}

	/*
	 * 获取最后一次刷新消息的时间戳
	 */
	public static long getMsgRefreshTimestamp(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		String timestampStr = preferences.getString("RefreTimestmap_Msg", null);

		long timestamp = 0L;
		// A missing or empty value falls back to the current time. Other text is parsed as a long
		// and throws NumberFormatException if it is not numeric.
		if (TextUtils.isEmpty(timestampStr)) {
			timestamp = System.currentTimeMillis();
		} else {
			timestamp = Long.valueOf(timestampStr);
		}

		return timestamp;
	}
	/*
	 * 获取消息列表的菜单
	 */
	public static List<MsgMenu> getMsgMenuList(Context context){

			// Stays null when the key is blank or when parsing throws, because the exception is
			// caught and only printed.
			List<MsgMenu> menuList=null;
			try {
					String menuJson = getString(context, "MsgMenu", null);
					if (StringUtil.isNotBlank(menuJson)) {
					Gson gson = new Gson();
					Type type = new TypeToken<List<MsgMenu>>() {
					}.getType();
					menuList = gson.fromJson(menuJson, type);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return menuList;
		}


		/**
		 * 获取该用户没通知与消息列表中的菜单
		 */
		public static Map<String,String> getMsgNotificationMap(Context context){
			List<MsgMenu> menuList=getMsgMenuList(context);
			Map<String, String> menuMap = new HashMap<String,String>();
			if(menuList !=null) {
		   for (MsgMenu item : menuList) {
						// Only menus whose notification is "1" are kept, mapping menuId to url. A
						// repeated menuId keeps the later url.
						if("1".equals(item.getNotification())){
							menuMap.put(item.getMenuId(), item.getUrl());
						}
					}
			}
			return menuMap;
		}

	/**
	 * 获取关注
	 */
	public static List<MessageMobileDto> getFocusList(Context context){
		// An absent key yields an empty list.
		String msgDtos=getString(context, "FocusList", null);
		List<MessageMobileDto> msgList = new ArrayList<MessageMobileDto>();
		if(msgDtos !=null) {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<MessageMobileDto>>() {
			}.getType();
			List<MessageMobileDto> parsedList = gson.fromJson(msgDtos, listType);
			int size = parsedList.size();
			for (int i = 0; i < size; i++) {
				MessageMobileDto msg = parsedList.get(i);
				// Non-empty items are serialized back into itemJson on each returned entry.
				if(!msg.getItems().isEmpty()) {
					msg.setItemJson(gson.toJson(msg.getItems()));
				}
				// Keeps entries whose senderType is not "3" and whose deleted field is the string
				// "false", e.g. sender "1" with deleted "false" stays.
				if (!msg.getSenderType().equals("3")&&msg.getDeleted().equals("false")) {
					msgList.add(msg);
				}
			}
		}
		return msgList;
	}
}
