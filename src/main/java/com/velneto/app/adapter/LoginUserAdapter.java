/*
 * Shows each logged-in user as a row with their name and a delete icon, reusing recycled rows
 * through a holder kept in the view's tag. Every row's delete icon shares one click listener
 * supplied by the caller. Each icon carries its row's user as its tag, so that listener can tell
 * which user was tapped.
 */
package com.velneto.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.custom.LoginUser;
import com.velneto.app.param.AppContext;

import java.util.List;

/**
 * 已登录用户列表适配器
 */
public class LoginUserAdapter extends BaseAdapter {
	
	private View.OnClickListener deleteListener;
	private List<LoginUser> users;
	private Context context = AppContext.getContext();
	
	/**
	 * The list is kept by reference, so setUsers clears and refills the caller's own list.
	 */
	public LoginUserAdapter(List<LoginUser> users, View.OnClickListener deleteListener) {
		this.users = users;
		this.deleteListener = deleteListener;
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 返回列表项index的值，一般返回position即可
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new UserViewHolder();
			convertView = View.inflate(context, R.layout.item_logined_user, null);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_tv_name);
			viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.item_iv_delete);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (UserViewHolder) convertView.getTag();
		}
		viewHolder.deleteIcon.setTag(users.get(position));// 记录当前用户
		viewHolder.deleteIcon.setOnClickListener(deleteListener);
		viewHolder.nameText.setText(users.get(position).getName());
		// Stored under a resource-id key, this tag sits beside the holder held in the plain tag
		// and does not replace it.
		convertView.setTag(R.id.SpinnerBean, users.get(position));
		return convertView;
	}

	public void setUsers(List<LoginUser> users) {
		this.users.clear();
		this.users.addAll(users);
		notifyDataSetChanged();
	}

	static class UserViewHolder {
		public TextView nameText;
		public ImageView deleteIcon;
	}

}
