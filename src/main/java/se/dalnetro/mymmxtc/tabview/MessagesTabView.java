package se.dalnetro.mymmxtc.tabview;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.MessageAsyncTask;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.SectionedListItem;

/**
 * Handles viewing of messages
 */
public class MessagesTabView extends SectionListBaseTabView {
	/**
	 * Starts at 0 so the first pull-down refresh is never held back; after that a refresh runs at
	 * most once per minute.
	 */
	long lastUpdateTime = 0;
	ProgressDialog progress;
	float prevY;
	float draggedDistance;
	/**
	 * Index into the displayed list, which includes dividers; -1 means no row is highlighted.
	 */
	int selectedIndex = -1;
	
	@Override
	public int getLayoutId()
	{
		return R.layout.sectioned_list_tabview;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		setListResourceId(R.id.list_sectioned_list);
		updateListView();
		selectDefault();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateListView();
		selectDefault();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (progress != null)
		{
			progress.dismiss();
			progress = null;
		}
	}
	
	/**
	 * If we're on a tablet, click on the first item in the list
	 */
	public void selectDefault()
	{
		// Core index 0 with display index 1, because the first displayed row of a non-empty list
		// is always a section divider.
		if (Core.getInstance().isTablet() && Core.getInstance().getMessages().size() > 0)
		{
			// Simulate that we pressed on the first item in the list
			itemClicked(0, 1);
		}
	}
	
	@Override
	public void handleTouch(View view, MotionEvent event) {
		ListView list = (ListView)activity.findViewById(getListResourceId());
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			// User pressed the list view, save the current vertical position
			prevY = event.getY();
			
			break;
		case MotionEvent.ACTION_UP:
			// User released the list view, reset values
			draggedDistance = 0;
			prevY = 0;
			
			break;
		case MotionEvent.ACTION_MOVE:
			// User is dragging on the list view
			float currentY = event.getY();
			// Measured from the press position, not from the previous move event, since prevY is
			// not updated while dragging.
			float distance = prevY - currentY;
			// prevY of 0 means no drag is in progress; ACTION_UP and updateListView both reset it
			// to 0.
			if (prevY == 0)
			{
				// Drag just started
				prevY = event.getY();
			}
			else
			{
				if (distance < 0f)
				{
					// New y coordinate is lower than old, dragging downward
					if (list.getFirstVisiblePosition() == 0 || list.getCount() == 0) // List is at top position
					{
						draggedDistance = Math.abs(distance);
						long currentTime = System.currentTimeMillis();
						// Both limits must hold: more than 60 000 ms since the last refresh and
						// more than 250 pixels dragged down.
						if ((currentTime - lastUpdateTime) > 1000*60 && draggedDistance > 250f)
						{
							// Last update was more than 1 minute ago and we have dragged the screen
							// a bit down, start update
							progress =  new ProgressDialog(activity);
							progress.setCancelable(false);
							progress.setMessage(activity.getString(R.string.label_message_refreshing));
							progress.show();
							new GetMessagesAsyncTask().execute();
							// Set when the request starts, so a failed download still blocks
							// another pull-down refresh for a minute.
							lastUpdateTime = currentTime;
							// The dialog is closed after a fixed 2000 ms whether or not the task
							// has finished; the list is then rebuilt from Core.
							Handler internalHandler = new Handler();
							internalHandler.postDelayed(new Runnable() {
								public void run() {
									// In case the download fails
									if (progress != null)
									{
										progress.dismiss();
										progress = null;
									}
									updateListView();
								}
							}, 2000); 
							
						}
					}
					else
					{
						// Resets measured distance
						draggedDistance = 0;
					}
				}
				else
				{
					// New y coordinate is higher than old, user is dragging upward (scrolling list)
					draggedDistance = 0;
				}
			}
			
			break;
		}
	}
	
	public void itemClicked(int listIndex, int displayListIndex)
	{
		ListView list = (ListView)activity.findViewById(getListResourceId());
		// Open detailed view of message item
		Message item = Core.getInstance().getMessages().get(listIndex);
		// The server is told for any unread message, but the local flag is set only for messages
		// without media, so video messages still show as unread here.
		if (!item.isRead())
		{
			// Mark message as read on server
			new MessageAsyncTask(item.getId(),MessageAsyncTask.ACTION_MARK_AS_READ).execute();
		}
		if (item.getMediaUrl() == null || item.getMediaUrl().length() <= 0)
		{
			// Mark locally only when message has no media
			item.setRead(true);
		}
		// subTab is only set by updateListView when the item display pane exists, so this branch
		// is tablet landscape.
		if (subTab != null)
		{
			swapTo(subTab, new MessageTabView(item, true));
		}
		else
		{
			swapTo(new MessageTabView(item, false));
		}
		// Stored as the display index so getListItemView can compare it with its own position, and
		// invalidateViews redraws the highlight.
		selectedIndex = displayListIndex;
		if (list != null)
		{
			list.invalidateViews();
		}
	}

	public void updateListView() {
		// Every refresh clears the highlight and the drag state, and resets the detail pane to the
		// no-message placeholder.
		selectedIndex = -1;
		prevY = 0;
		if (activity.findViewById(R.id.sectioned_list_item_display) != null)
		{
			// Tablet in landscape mode
			subTab = new TabView(activity, activity.findViewById(R.id.sectioned_list_item_display), tab);
			swapTo(subTab, new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_messages_no_message_selected)));
		}
		
		View detailPane = activity.findViewById(R.id.sectioned_list_subtab);
		if (detailPane != null)
		{
			// Hide the detail pane when there are no messages.
			detailPane.setVisibility(Core.getInstance().getMessages().size() == 0 ? View.GONE : View.VISIBLE);
		}
		
		super.updateListView(Core.getInstance().getMessages(), R.layout.messages_item);
	}

	/**
	 * Used to retrieve date from item for sorting
	 */
	@Override
	public long getItemDate(int index) {
		// index is a position in the Core message list, not in the displayed list.
		Message message = Core.getInstance().getMessages().get(index);
		return message.getTimestamp().getTime();
	}

	@Override
	public View getListItemView(final SectionedListItem listItem, final int displayListIndex, View view) {
		// Displays message list entry
		Message message = Core.getInstance().getMessages().get(listItem.getIndex());
		TextView from = (TextView) view.findViewById(R.id.label_messages_item_from);
		TextView timestamp = (TextView) view.findViewById(R.id.label_messages_item_timestamp);
		ImageView icon = (ImageView)view.findViewById(R.id.image_messages_icon);
		ImageView overlayIcon = (ImageView)view.findViewById(R.id.image_messages_icon_overlay);
		
		// Try to match address to contact to get avatar
		int index = Contacts.containsAddress(message.getSender());
		
		// A negative index means no contact has this address.
		if (index >= 0)
		{
			// Show contact
			ContactItem contact = Contacts.getContact(index);
			
			from.setText(contact.getDisplayName());
						
			// Add image if there is one
			if (contact.getImageUrl() != null && !contact.getImageUrl().isEmpty())
			{
				try
				{
					ImageList.downloadImage(contact.getImageUrl(), icon);
				}
				catch (Exception e)
				{
					Log.w("myMMXtc", "Caught exception when displaying image '"+contact.getImageUrl()+"' on message item '"+message.getSender()+"'");
				}
			}
			else
			{
				// Set to default image if the contact has no image
				icon.setImageResource(R.drawable.contact_default);
			}
		}
		else
		{
			from.setText(message.getSender());
			// Set to default image
			icon.setImageResource(R.drawable.contact_default);
		}
	
		timestamp.setText(dateFormat.format(message.getTimestamp()));

		
		// The highlight only shows when the message is open in the side pane.
		if (displayListIndex == selectedIndex && Core.getInstance().isLandscape() && subTab != null)
		{
			// Mark currently viewed message
			view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.list_item_selected_background);
		}
		else
		{
			view.findViewById(R.id.list_item).setBackgroundResource(R.drawable.list_item_background);
		}
		

		// If message has media URL it is a video message, show video icon
		if (message.getMediaUrl() != null && message.getMediaUrl().length() > 0) {
			// Four overlays: video or plain, each in a read and an unread (glowing) variant.
			if (message.isRead()) {
				overlayIcon.setImageResource(R.drawable.videomessagesmall);
			} else {
				overlayIcon.setImageResource(R.drawable.videomessagesmallgreenglow);
			}
		} else {
			if (message.isRead()) {
				overlayIcon.setImageResource(R.drawable.messagemsall);
			} else {
				overlayIcon.setImageResource(R.drawable.messagesmallgreenglow);
			}
		}

			
		// Set onClick to open message on the overlay
		overlayIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClicked(listItem.getIndex(), displayListIndex);
			}
		});
		
		// Set onClick to open message on the text container
		View textContainer = view.findViewById(R.id.messages_item_textcontainer);
		// Listeners are set again on every bind because rows are reused and the indexes they
		// capture change.
		textContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClicked(listItem.getIndex(), displayListIndex);
			}
		});
		
		return view;
	}
}
