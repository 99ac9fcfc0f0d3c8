/*
 * Supplies three fixed help images as pages of an adapter-backed view, one image per page in array
 * order. Each page inflates image_item, or reuses the recycled view when one is passed in, and
 * shows the drawable for its position. Only the last page gets a click listener. That listener
 * calls Config.setAdv, opens CoverPlayActivity and finishes the host, so the context passed in
 * must be an Activity.
 */
package com.draritix.dmmapreaderforandroid.adv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.bookName.CoverPlayActivity;
import com.draritix.dmmapreaderforandroid.utils.Config;

/**
 * 
 * 广告适配
 * 
 */
public class ImageAdapter extends BaseAdapter {
	/**
	 * getCount and the last-page check both come from this array's length, so adding an entry
	 * moves the clickable page to the new end.
	 */
	private static final int[] ids = { R.drawable.help1, R.drawable.help2,
			R.drawable.help3 };
	private Context context;
	private LayoutInflater mInflater;

	public ImageAdapter(Context c) {
		this.context = c;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {// 缓存view为空，创建view。
			convertView = mInflater.inflate(R.layout.image_item, null);
		}

		ImageView imgView = (ImageView) convertView.findViewById(R.id.imgView);
		imgView.setImageResource(ids[position]);
		// With three entries, only position 2 passes this test and so ends the help pages.
		if (position == ids.length - 1) {
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Config.setAdv(context);
					Intent intent = new Intent(context,CoverPlayActivity.class);
					context.startActivity(intent);
					((Activity) context).finish();
				}
			});
		}
		return convertView;
	}
}
