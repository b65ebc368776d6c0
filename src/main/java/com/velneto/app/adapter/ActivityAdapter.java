/*
 * Binds a list of activity records to list rows. A record flagged empty becomes a placeholder row;
 * any other record gets a status corner mark, a time range, a decoded title, a source line and an
 * image. setActivities copies new data in and triggers a redraw, after which the list calls
 * getItemViewType and getView for each position. The two view types keep placeholder and activity
 * layouts in separate recycling pools, so getView can cast a recycled view's tag to the holder
 * type that matches the record.
 */
package com.velneto.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.ActivityDto;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.ImageloaderUtil;
import com.velneto.app.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ActivityAdapter extends BaseAdapter {
	
	private static final String TAG = ActivityAdapter.class.getSimpleName();
	private LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
	private List<ActivityDto> activities = new ArrayList<ActivityDto>();
	private ImageloaderUtil imageLoader = new ImageloaderUtil(R.mipmap.head_default,R.mipmap.head_default, R.mipmap.head_default);
	/**
	 * Both holder fields are reassigned on every getView call before they are used, so they only
	 * hold the current row's views and carry nothing between rows.
	 */
	private EmptyViewHolder emptyHolder;
	private ActivityViewHolder activityHolder;
	
	public class EmptyViewHolder{
		TextView emptyText;
	}
	
	//holds the views of one activity row
	public class ActivityViewHolder {
		TextView cornerMark;
		TextView timeText;
		TextView titleText;
		TextView organText;
		ImageView appImage;
	}
	
	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public Object getItem(int position) {
		return activities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The placeholder row and activity rows have their own views, so neither is recycled as the other.
		return activities.get(position).isEmpty() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityDto dto = activities.get(position);
		//create or reuse the ViewHolder
		if(convertView == null){
			if(dto.isEmpty()){//empty data row
				emptyHolder = new EmptyViewHolder();
				convertView = inflater.inflate(R.layout.frag_message, null);
				emptyHolder.emptyText = (TextView) convertView.findViewById(R.id.empty);
				convertView.setTag(emptyHolder);
			}else{
				activityHolder = new ActivityViewHolder();
				convertView = inflater.inflate(R.layout.frag_activity_item, null);
				activityHolder.cornerMark = (TextView) convertView.findViewById(R.id.frag_activity_item_tv_croner_mark);
				activityHolder.timeText = (TextView) convertView.findViewById(R.id.frag_activity_item_tv_time);
				activityHolder.titleText = (TextView) convertView.findViewById(R.id.frag_activity_item_tv_title);
				activityHolder.organText = (TextView) convertView.findViewById(R.id.frag_activity_item_tv_organ);
				activityHolder.appImage = (ImageView) convertView.findViewById(R.id.frag_activity_item_appimg);
				convertView.setTag(activityHolder);
			}
		}else{
			if(dto.isEmpty()){//empty data row
				emptyHolder = (EmptyViewHolder) convertView.getTag();
			}else{
				activityHolder = (ActivityViewHolder)convertView.getTag();
			}
		}
		//set content
		if (!dto.isEmpty()) {
			// Start and end are strings of epoch milliseconds; a non-numeric value makes parseLong
			// throw out of getView.
			long nowTime = System.currentTimeMillis();
			long startTime = Long.parseLong(dto.getStart_time());
			long endTime = Long.parseLong(dto.getEnd_time());
			// Ended is tested first, so a record whose end is already past shows as ended whatever
			// its start; otherwise start 1000, end 2000 and now 1500 fall through to the
			// in-progress mark.
			if (endTime < nowTime) {
				activityHolder.cornerMark.setBackgroundResource(R.mipmap.corner_mark_end); // 已结束
			} else if (startTime > nowTime) {
				activityHolder.cornerMark.setBackgroundResource(R.mipmap.corner_mark_begin); // 未开始
			} else {
				activityHolder.cornerMark.setBackgroundResource(R.mipmap.corner_mark_going); // 正在进行
			}
			// Both ends are shown as month-day hour:minute in the device's default time zone, with
			// no year.
			String formatStart = new SimpleDateFormat("MM-dd HH:mm").format(new Date(startTime));
			String formatEnd= new SimpleDateFormat("MM-dd HH:mm").format(new Date(endTime));
			activityHolder.timeText.setText("活动时间：" + formatStart + "--"+ formatEnd);
			// HTML entities in the subject are decoded, so "&amp;" displays as "&".
			activityHolder.titleText.setText(StringEscapeUtils.unescapeHtml(dto.getSubject()));// 需要将特殊字符解码
			// The department is added in parentheses only when it is not blank, so organ A with
			// department B shows as source A(B), and a blank department shows just A.
			String department = "";
			if(StringUtil.isNotBlank(dto.getPublisher_department())){
				department = "("+dto.getPublisher_department()+")";
			}
			activityHolder.organText.setText("来源："+dto.getPublisher_organ()+department);
			imageLoader.getImageLoader(dto.getImage(), activityHolder.appImage);
		}
		return convertView;
	}
	
	/**
	 * Copies the given elements into the adapter's own list instead of keeping the caller's list,
	 * then notifies the view; a null argument throws from addAll.
	 */
	public void setActivities(List<ActivityDto> activities) {
		this.activities.clear();
		this.activities.addAll(activities);
		notifyDataSetChanged();
	}

}
