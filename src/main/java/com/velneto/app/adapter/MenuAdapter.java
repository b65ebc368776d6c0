/*
 * Shows a menu as rows of an icon and a text label. A row is inflated only when no recycled view
 * is offered; otherwise the holder kept in the recycled view's tag is read back. The item list is
 * kept by reference and never changed here.
 */
package com.velneto.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.MenuItemDto;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private Context context;
	private List<MenuItemDto> items;

	public MenuAdapter(Context context, List<MenuItemDto> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder vh;
		if(convertView == null){
			vh = new MenuViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adpt_menu, null);
			vh.iconView = (ImageView) convertView.findViewById(R.id.ivMenuIcon);
			vh.textView = (TextView) convertView.findViewById(R.id.tvMenuText);
			
			convertView.setTag(vh);
		}else{
			vh = (MenuViewHolder) convertView.getTag();
		}
		MenuItemDto item = items.get(position);
		// The icon is a drawable resource id taken from the item and set directly, not loaded from
		// a URL.
		vh.iconView.setImageResource(item.getIcon());
		vh.textView.setText(item.getText());
		

		return convertView;
	}

	private class MenuViewHolder {
		ImageView iconView;
		TextView textView;
	}
}
