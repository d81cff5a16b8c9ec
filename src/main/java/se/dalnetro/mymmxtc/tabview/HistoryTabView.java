/*
 * Shows the call history as a sectioned list and keeps it up to date. Two EventManager listeners
 * are added on create and resume and removed on pause, and they redraw the list when a history
 * text is removed or a new entry arrives. Each row shows the contact's name and image when the SIP
 * address matches a contact, the start time with the duration, a direction overlay and short
 * previews of the texts exchanged. Tapping the image or the text area calls the address back, the
 * preview opens the saved chat, and the add button starts a new contact. The isLimited flag hides
 * previews and add buttons.
 */
package se.dalnetro.mymmxtc.tabview;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.EventListener;
import se.dalnetro.mymmxtc.base.EventManager;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.SectionedListItem;

public class HistoryTabView extends SectionListBaseTabView {
	
	/**
	 * When true, rows leave out the text preview and the add-contact button.
	 */
	private boolean isLimited = false;
	private EventListener historyTextRemovedListener;
	private EventListener historyItemAddedListener;

	public HistoryTabView() { }
	
	public HistoryTabView(boolean isLimited) {
		this.isLimited  = isLimited;
	}
	
	public int getLayoutId() { return R.layout.sectioned_list_tabview; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The event names have to match the ones fired elsewhere. Both listeners only rebuild the
		// list.
		historyTextRemovedListener = new EventListener("historyTextRemoved") {
			@Override
			public void onEvent() {
				updateListView();		
			}
		};	
		
		historyItemAddedListener = new EventListener("newHistoryItem") {
			@Override
			public void onEvent() {
				updateListView();		
			}
		};	
		
		EventManager.addListener(historyTextRemovedListener);
		EventManager.addListener(historyItemAddedListener);
				
		// Opening the history clears the missed-call count and redraws the main tab icons.
		// onResume does the same.
		CallHistory.clearMissedCalls();
		Core.getInstance().updateMainTabIcons();
		
		setListResourceId(R.id.list_sectioned_list);
		updateListView();
	}
	
	public void onResume() {
		super.onResume();
		
		// The listeners are removed in onPause, so they are added back here so the list keeps
		// updating while it is visible.
		EventManager.addListener(historyTextRemovedListener);
		EventManager.addListener(historyItemAddedListener);
		
		updateListView();
		CallHistory.clearMissedCalls();
		Core.getInstance().updateMainTabIcons();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		EventManager.removeListener(historyTextRemovedListener);
		EventManager.removeListener(historyItemAddedListener);
	}
	
	public void updateListView() {
		// The subtab view exists only in layouts that include it. There it starts hidden, and the
		// detail pane is created once, holding a placeholder that says no item is selected.
		if (activity.findViewById(R.id.sectioned_list_subtab) != null) {
			activity.findViewById(R.id.sectioned_list_subtab).setVisibility(View.GONE);
			if (subTab == null) {
				subTab = new TabView(activity, activity.findViewById(R.id.sectioned_list_item_display), tab);				
				BaseTabView newTabView = new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_history_no_item_selected));
				swapTo(subTab, newTabView);
			}
		}

		// Rows come from Core's call history list and are drawn with the history_item layout.
		super.updateListView(Core.getInstance().getCallHistoryList(), R.layout.history_item);
	}

	public void onCallAborted()	{
		updateListView();
	}
	
	@Override
	public View getListItemView(SectionedListItem listItem, int index, View view) {
		
		// The row's history entry is fetched with listItem.getIndex(), not with the index
		// parameter.
		final CallLogItem item = Core.getInstance().getCallHistoryListItem(listItem.getIndex());
		final ImageView histImage          = (ImageView) view.findViewById(R.id.image_history_item_image);
		final ImageView histImageOverlay   = (ImageView) view.findViewById(R.id.image_history_item_image_overlay);
		final View histAddContactView = view.findViewById(R.id.btn_history_item_add);
		
		histAddContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToAddContact(item.getSipAddress(), item.getDisplayAddress());
			}
		});
	
		// set the text preview in the history item
		if (!item.hasText()  || isLimited) {  
			View historyItemTextPreview = view.findViewById(R.id.history_item_text_preview);
			historyItemTextPreview.setVisibility(View.GONE);
		
		} else {
			final View historyItemTextPreview = view.findViewById(R.id.history_item_text_preview);
			TextView textPreviewIn = (TextView) view.findViewById(R.id.label_history_text_preview_in);
			TextView textPreviewOut = (TextView) view.findViewById(R.id.label_history_text_preview_out);
			historyItemTextPreview.setVisibility(View.VISIBLE);
			
			String historyTextIn;
			// Each preview keeps at most the first 40 characters, turns newlines into spaces and
			// appends "..." whenever text is left, even if nothing was cut. Example: "Hi\nthere"
			// becomes "Hi there...", while an empty text stays empty.
			if (item.getIncomingText().length() > 40) {
				historyTextIn = item.getIncomingText().toString().substring(0, 40);
			} else {
				historyTextIn = item.getIncomingText().toString();
			}
			
			// Replace linebreaks with spaces to avoid details text getting unformated
        	historyTextIn = historyTextIn.replaceAll("\\n", " ");
        	if (historyTextIn.length() > 0) { historyTextIn += "..."; }
			
			String historyTextOut;
			if (item.getOutgoingText().length() > 40) {
				historyTextOut = item.getOutgoingText().toString().substring(0, 40);
			} else {
				historyTextOut = item.getOutgoingText().toString();
			}
			
			// Replace linebreaks with spaces to avoid details text getting unformated
			historyTextOut = historyTextOut.replaceAll("\\n", " ");
			if (historyTextOut.length() > 0) { historyTextOut += "..."; }
        
			textPreviewIn.setText(historyTextIn);
			textPreviewOut.setText(historyTextOut);
			
			// When the layout has a detail pane, the chat opens there and the pane is made
			// visible. Otherwise the chat replaces this whole tab.
			historyItemTextPreview.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (subTab != null) {
						setViewVisibility(R.id.sectioned_list_subtab, View.VISIBLE);
						swapTo(subTab, new SavedChatTabView(item));
					} else {
						swapTo(new SavedChatTabView(item));
					}
				}
			});
			
			historyItemTextPreview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Gives press feedback by turning white on touch down and going back to the
					// history background on up or cancel. Returning false lets the click listener
					// still fire.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						historyItemTextPreview.setBackgroundColor(Color.WHITE);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
						historyItemTextPreview.setBackgroundResource(R.drawable.history_background);
					}
					return false;
				}
			});
		}
				
		// handle click on history image
		histImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					call(item.getSipAddress());
				}
			}
		});
		
		View historyItemTextContainer = view.findViewById(R.id.history_item_textcontainer);
		historyItemTextContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					call(item.getSipAddress());
				}
			}
		});
		
		// set the image icon and call info
		String displayAddress = item.getDisplayAddress();
		// An index above -1 means the address matches a contact. The same check hides the
		// add-contact button, which is also hidden in limited mode.
		int contactIndex      = Contacts.containsAddress(item.getSipAddress());

		histAddContactView.setVisibility(isLimited || contactIndex > -1 ? View.GONE : View.VISIBLE);
		if (contactIndex > -1) {
			ContactItem contactItem = Core.getInstance().getContactsListItem(contactIndex);
			displayAddress = contactItem.getDisplayName();
			
			// Download errors are only logged, and the image view is left unchanged. A missing or
			// empty URL falls back to the default contact picture.
			if (contactItem.getImageUrl() != null && !contactItem.getImageUrl().isEmpty()) {
				try {
					ImageList.downloadImage(contactItem.getImageUrl(), histImage);
				} catch (Exception e) {
					Log.w("myMMXtc", "Caught exception when displaying image '" + contactItem.getImageUrl() + "' on history item '" + item.getSipAddress() + "'");	
				}
			} else {
				histImage.setImageResource(R.drawable.contact_default);
			}
		} else {
			histImage.setImageResource(R.drawable.contact_default);
		}
		
		TextView histHeaderText = (TextView) view.findViewById(R.id.label_history_subheader_text);
		TextView histInfoText   = (TextView) view.findViewById(R.id.label_history_item_info);
		histHeaderText.setText(displayAddress);

		String callInfo;
		// dateFormat and durationFormat come from the base class. The info line is the start time
		// followed by the duration in brackets.
		String startTime = dateFormat.format(new Date(item.getStartTime()));
	    String duration = durationFormat.format(item.getDuration());
				
		callInfo = startTime + " (" + duration + ")";
		histInfoText.setText(callInfo);

		// Any direction other than outgoing or incoming shows as missed.
		switch (item.getDirection()) {
		case CallLogItem.DIRECTION_OUTGOING:
			histImageOverlay.setImageResource(R.drawable.history_outgoing_call);
			break;

		case CallLogItem.DIRECTION_INCOMING:
			histImageOverlay.setImageResource(R.drawable.history_incoming_call);
			break;

		default:
			// missed call is the worst case; i.e. the call has not been answered
			histImageOverlay.setImageResource(R.drawable.history_missed_call);
			break;
		}	
		
		return view;
	}

	@Override
	public long getItemDate(int index) {
		CallLogItem item = Core.getInstance().getCallHistoryList().get(index);
		return item.getStartTime();
	}
	

}
