/*
 * Backs a list view of saved Collection records, one row per record showing its creation time,
 * boss name and a mode label. The filter matches boss names, ignoring case, against originalData,
 * the snapshot taken in the constructor or in refresh. It then empties and refills the data list
 * in place, so filtering changes that very list object. refresh swaps in a new list and takes a
 * new snapshot of it.
 */
package com.dorletec.gojuge;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BossAdapter extends BaseAdapter implements Filterable {

	static class ViewHolder {
		TextView date;
		TextView title;
		TextView details;

		ViewHolder(View view) {
			date = view.findViewById(R.id.date);
			title = view.findViewById(R.id.title);
			details = view.findViewById(R.id.details);
		}
	}

	private List<Collection> data;
	private List<Collection> originalData;
	private Context context;
	private LayoutInflater inflater;

	public BossAdapter(List<Collection> data, Context context) {
		this.data = data;
		// The filter always searches this copy of the list, which refresh() takes again.
		originalData = new ArrayList<>(data);
		this.context = context;
	}

	public void refresh(List<Collection> data) {
		this.data = data;
		originalData = new ArrayList<>(data);
		notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int index) {
		return data.get(index);
	}

	public long getItemId(int index) {
		return index;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end of the current list returns the recycled view as given, without
		// binding anything to it.
		if (position >= data.size()) {
			return convertView;

		}
        ViewHolder holder;
		// Each row is inflated once and its views are cached in a ViewHolder tag, so a recycled
		// row skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_history_event, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Collection collection = data.get(position);


		holder.date.setText(Utils.formatFriendly(collection.getTime()));
		holder.details.setText(collection.getBossName());

        int mode=collection.getRefreshmode();
        // Only mode 1 gets the first label; mode 0 and any other value get the second.
        if (mode==1) {
			holder.title.setText("悬浮窗模式");
		}else{
			holder.title.setText("LED弹幕模式");
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {

		return new BossFilter();
	}


	private class BossFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			List<Collection> filterData = new ArrayList<>();
			if (TextUtils.isEmpty(constraint)) {
				//无过滤条件，则显示全部数据
				filterData.addAll(originalData);
			} else {
				// The pattern is lower-cased and trimmed, but boss names are only lower-cased, so
				// the input "Ab " matches any name that contains "ab".
				String filterPattern = constraint.toString().toLowerCase().trim();
				System.out.println("filterPattern=" + filterPattern);

				for (Collection text : originalData) {
					if (text.getBossName().toLowerCase().contains(filterPattern)) {
						filterData.add(text);
					}
				}
			}

			results.values = filterData;
			results.count = filterData.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			data.clear();
			if (results.values != null) {
				data.addAll((List<Collection>) results.values);
			}
			notifyDataSetChanged();
		}
	}

}
