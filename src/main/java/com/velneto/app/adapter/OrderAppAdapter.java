/*
 * Shows ordered apps in a RecyclerView as icon-and-name items and reports taps through an optional
 * listener. onCreateViewHolder inflates the item and registers the adapter itself as its click
 * listener. onBindViewHolder loads the logo, sets the name and stores the app record as the item
 * view's tag. onClick reads that tag back, so the listener gets the record last bound to the
 * tapped view.
 */
package com.velneto.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.util.ImageloaderUtil;

import java.util.List;

public class OrderAppAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	private OnItemClickListener listener = null;
	private Context context;
	private List<OrderAppInfoDto> orders;
	private ImageloaderUtil imageLoader;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		// The cast holds because every holder comes from createAppHolder; the view type argument
		// is not used.
		bindAppHolder((AppViewHolder) holder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createAppHolder(viewGroup, i);
	}

	public OrderAppAdapter(Context context, List<OrderAppInfoDto> orders) {
		this.context = context;
		this.orders = orders;
		imageLoader = new ImageloaderUtil(R.mipmap.head_default, R.mipmap.head_default, R.mipmap.head_default);
	}

	public AppViewHolder createAppHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_appsitem, viewGroup, false);
		AppViewHolder vh = new AppViewHolder(view);
		view.setOnClickListener(this);

		// 为当前列表项设置背景类
		view.setBackgroundResource(R.drawable.recyclerviewitem_bg);
		return vh;
	}

	public void bindAppHolder(AppViewHolder appViewHolder, int i) {
		OrderAppInfoDto order = orders.get(i);

		imageLoader.getImageLoader(order.getApplogo(), appViewHolder.appIcon);
		appViewHolder.appName.setText(order.getAppname());
		// The tag is rewritten on each bind, so a recycled view reports its current item rather
		// than the one it was created for.
		appViewHolder.itemView.setTag(order);
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero items.
		return orders == null ? 0 : orders.size();
	}

	public class AppViewHolder extends RecyclerView.ViewHolder {
		TextView appName;
		ImageView appIcon;

		public AppViewHolder(View itemView) {
			super(itemView);
			appName = (TextView) itemView.findViewById(R.id.tvAppName);
			appIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored until setOnItemClickListener supplies a listener.
		if (listener != null) {
			listener.onItemClick(v, (OrderAppInfoDto) v.getTag());
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, OrderAppInfoDto data);
	}
}
