/*
 * Base adapter that serves rows from a list it holds, using one layout resource for every row.
 * getView inflates a row only when the list view offers none to reuse; getItemView then fills in
 * that row for the position.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list, with one layout for every row. A row is inflated when there is none to
 * reuse; subclasses fill it in getItemView.
 */
public abstract class ListBaseAdapter extends BaseAdapter {
	private Context context;
	private int layout;
	/**
	 * The list is held by reference, so adding or removing items changes getCount directly.
	 */
	protected List<?> list;

	public ListBaseAdapter(Context context, int layout, List<?> list) {
		this.context = context;
		this.layout = layout;
		this.list = list;
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id shifts when items before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with attachToRoot false applies the parent's layout parameters
			// without adding the row; the list view adds it.
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		return getItemView(position, convertView, parent);
	}
}
