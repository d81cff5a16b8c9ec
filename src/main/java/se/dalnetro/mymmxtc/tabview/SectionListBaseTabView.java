package se.dalnetro.mymmxtc.tabview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ListBaseAdapter;
import se.dalnetro.mymmxtc.base.SectionedListItem;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * Base class for list views with sections (today, yesterday etc)
 */
public abstract class SectionListBaseTabView extends BaseTabView {
	
	// Resource id for the list view
	private int listResourceId = 0;
	/**
	 * Both are created in the SubListAdapter constructor, so they stay null until a list view has
	 * been filled once; subclasses use them in getListItemView.
	 */
	protected SimpleDateFormat dateFormat = null;
	protected SimpleDateFormat durationFormat = null;

	/**
	 * Derived class needs to implement to return timestamp of given element in list
	 * Method called to get sort order
	 * @param index index of item in actual list (Core list)
	 * @return timestamp
	 */
	abstract public long getItemDate(int index);
	
	/**
	 * Called when view needs an item to display in list
	 * @param listItem displayed list entry, holding the index of the item in actual list (Core list)
	 * @param displayListIndex index of item in displayed list (with division lines)
	 * @param item view to fill in
	 * @return the filled in view
	 */
	abstract public View getListItemView(final SectionedListItem listItem, final int displayListIndex, View item);
	
	/**
	 * Should be overriden to handle user interaction with list 
	 * @param view
	 * @param event
	 */
	public void handleTouch(View view, MotionEvent event) {

	}

	/**
	 * @return the id of the list resource
	 */
	public int getListResourceId() {
		return listResourceId;
	}

	public void setListResourceId(int listResourceId) {
		this.listResourceId = listResourceId;
	}
	
	/**
	 * Update list
	 * Called on start and when Core list has changed
	 * @param list
	 */
	public void updateListView(List list, final int resourceId) {
		// Get hold of list view
		ListView displayList = (ListView) activity.findViewById(getListResourceId());
		if (displayList != null)
		{
			// Set again on every update; returning false leaves scrolling and clicks to the list
			// itself.
			displayList.setOnTouchListener(new ListView.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					handleTouch(view, event);
					return false;
				}
			});
			
			// A null list is treated like an empty one.
			if (list == null || list.size() == 0)
			{
				// Empty list, show message of no items and hide the listview
				setViewVisibility(getListResourceId(), View.GONE);
				setViewVisibility(R.id.label_list_empty, View.VISIBLE);
			}
			else
			{
				// Non empty list
				setViewVisibility(getListResourceId(), View.VISIBLE);
				setViewVisibility(R.id.label_list_empty, View.GONE);
			}
			

			List<InternalListItem> tmpSortedList = new ArrayList<InternalListItem>();

			// Add timestamps to list so that we can sort main list based on date
			if (list != null)
			{
				for (int i = 0; i < list.size(); i++) {
					// getItemDate takes an index into the list that was passed in, so subclasses
					// must pass the same list they read from.
					long timestamp = getItemDate(i);
					tmpSortedList.add(new InternalListItem(timestamp, i));
				}
			}
			// Newest first; explicit comparisons avoid the overflow of subtracting longs and
			// casting to int.
			Collections.sort(tmpSortedList, new Comparator<InternalListItem>() {
				public int compare(InternalListItem c1, InternalListItem c2) {
					return c1.timestamp < c2.timestamp ? 1 : c1.timestamp > c2.timestamp ? -1:0;
				}				
			});
			
			// Created on each update so every section starts as not added; the order matches the
			// getSectionIndex results 0 to 3.
			final ListLabel[] labels = new ListLabel[] { 
					new ListLabel(activity.getString(R.string.label_list_section_today)), 
					new ListLabel(activity.getString(R.string.label_list_section_yesterday)), 
					new ListLabel(activity.getString(R.string.label_list_section_last_week)), 
					new ListLabel(activity.getString(R.string.label_list_section_earlier)) 
			};
			
			// List to use for displaying item, will include dividers
			List<SectionedListItem> currentList = new ArrayList<SectionedListItem>();

			
			// Taken once so every item is compared against the same day.
			Date today = new Date(System.currentTimeMillis());
			for (InternalListItem item : tmpSortedList) {
				// For each item, check which section should be displayed
				Date itemDate = new Date(item.timestamp);
				
				int daysBetween = daysBetween(itemDate, today);
				
				int index = getSectionIndex(daysBetween);
	
				// Because the items are sorted newest first, each section header is added once,
				// just before its first item.
				if (!labels[index].isAdded()) {
					// New section
					ListLabel label = labels[index];
					// Index -1 marks a divider row for getItemView.
					currentList.add(new SectionedListItem(label.getLabel(), -1));
					label.setAdded(true);
				}
	
				// Add actual item to be displayed
				currentList.add(new SectionedListItem(null, item.indexInActualList));
			}
	
			ListView listView = (ListView) activity.findViewById(getListResourceId());
			listView.setAdapter(new SubListAdapter(activity, resourceId, currentList));
		}
	}

    /**
     * Midnight at the start of the given day, using the default time zone.
     */
    private Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                            // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }
	
	/**
	 * Counts calendar-day boundaries, e.g. yesterday 23:59 to today 00:01 gives 1. A start on or
	 * after the end day gives 0, so future timestamps count as today.
	 */
	private int daysBetween(Date startDate, Date endDate)
	{
	    Calendar  sDate = getDatePart(startDate);
	    Calendar  eDate = getDatePart(endDate);

	    int daysBetween = 0;
	    while (sDate.before(eDate)) {
	        sDate.add(Calendar.DAY_OF_MONTH, 1);
	        daysBetween++;
	    }
	    return daysBetween;		
	}

	/**
	 * 0 today, 1 yesterday, 2 when still inside the current week, 3 earlier. DAY_OF_WEEK runs from
	 * 1 for Sunday: on a Wednesday (4), 3 days back gives 1 and section 2, while 4 days back gives
	 * 0 and section 3.
	 */
	private int getSectionIndex(int index) {
		if (index >= 2) {
			int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			if ((weekDay - index) > 0) {
				index = 2;
			} else {
				index = 3;
			}
		}
		return index;
	}
	
	// Used to sort the main list
	class InternalListItem {
		private long timestamp;
		private int indexInActualList;

		public InternalListItem(long timestamp, int indexInActualList) {
			this.timestamp = timestamp;
			this.indexInActualList = indexInActualList;
			
		}
		
		public long getTimestamp() {
			return timestamp;
		}

		public int getIndexInActualList() {
			return indexInActualList;
		}

	}
	
	/**
	 * Member class used to create the list of items to be displayed
	 */
	class ListLabel {
		private boolean added = false;
		private String label;

		public ListLabel(String label) {
			setLabel(label);
		}

		public boolean isAdded() {
			return added;
		}

		public void setAdded(boolean added) {
			this.added = added;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	public class SubListAdapter extends ListBaseAdapter {


		public SubListAdapter(Context context, int resource, List<SectionedListItem> objects) {
			super(context, resource, objects);
			// Durations are formatted in GMT so a span in milliseconds prints without a zone
			// offset, e.g. 90 000 ms with a minutes:seconds pattern gives 01:30.
			Locale locale = myMMXtcApplication.getContext().getResources().getConfiguration().locale;
			dateFormat = new SimpleDateFormat(activity.getString(R.string.date_format) + " " + activity.getString(R.string.section_time_format), locale);
			durationFormat = new SimpleDateFormat(activity.getString(R.string.duration_format), locale);
			dateFormat.setTimeZone(TimeZone.getDefault());
			durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		public View getItemView(int position, View view, ViewGroup parent) {
			// A null view is returned unchanged.
			if (view != null) {

				// Change view layout based on type
				SectionedListItem displayListItem = (SectionedListItem) list.get(position);
				// Item rows and dividers share one layout, so both parts have their visibility set
				// every time a reused row is bound.
				if (displayListItem.getIndex() >= 0) {
					// List item
					view.findViewById(R.id.section_divider).setVisibility(View.GONE);
					view.findViewById(R.id.list_item).setVisibility(View.VISIBLE);
					view = getListItemView(displayListItem, position, view);
				} else {
					// Divider
					TextView divider = (TextView) view.findViewById(R.id.label_section_divider);
					divider.setText(displayListItem.getDividerLabel());
					divider.setVisibility(View.VISIBLE);
					view.findViewById(R.id.section_divider).setVisibility(View.VISIBLE);
					view.findViewById(R.id.list_item).setVisibility(View.GONE);
					// The text preview only exists in some row layouts.
					if (view.findViewById(R.id.history_item_text_preview) != null)
					{
						view.findViewById(R.id.history_item_text_preview).setVisibility(View.GONE);
					}
				}
			}
			return view;
		}
		

	}
	
	/**
	 * Switch to the add contact view
	 * @param address Phone number or SIP address
	 * @param displayAddress Number formatted for user to read
	 */
	protected void switchToAddContact(String address, String displayAddress)
	{
		String localAddress = Core.trimAddressPrefix(address);
		if (subTab != null)
		{
			// Sub tab available (tablet), show a page for adding contacts 
			setViewVisibility(R.id.sectioned_list_subtab, View.VISIBLE);
			swapTo(subTab, new ContactAddEditTabView(null, new String[] {displayAddress, localAddress}, true));
		}
		else
		{
			// Add contact page will be shown as full activity
			swapTo(new ContactAddEditTabView(null, new String[] {displayAddress, localAddress}, false));
		}
	}
	
}
