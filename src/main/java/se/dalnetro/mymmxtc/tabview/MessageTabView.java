/*
 * Shows one message with its sender, time and text, and offers call, delete and back actions. When
 * the sender matches a contact, the sender label and icon are replaced by the contact's name and
 * cached image. Delete asks for confirmation, then starts a MessageAsyncTask delete for the
 * message id, leaves the view, removes the message from Core's list and refreshes the view it came
 * from. Back returns to that view, or on a tablet in landscape shows the no-message-selected
 * placeholder instead.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.asynctask.MessageAsyncTask;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Message;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * This class keeps the view of a message.
 */

public class MessageTabView extends BaseTabView {
	
	private Message message;
	private AlertDialog deleteDialog = null;
	/**
	 * After onCreate this stays true only for a tablet in landscape. Otherwise onCreate clears it,
	 * so back swaps to the previous view.
	 */
	private boolean isTabletView;
	
	private SimpleDateFormat dateFormat = null;
	
	public MessageTabView(Message message, boolean isTabletView) {
		super();
		this.message = message;
		this.isTabletView = isTabletView;
		Context context = myMMXtcApplication.getContext();
		String dateformat = context.getString(R.string.date_format);
    	String timeformat = context.getString(R.string.section_time_format);
    	Configuration config = context.getResources().getConfiguration(); 
		// Joins the app's date and time patterns with a space and uses the device's configured
		// locale.
		dateFormat = new SimpleDateFormat(dateformat + " " + timeformat, config.locale);

	}
	
	@Override
	public int getLayoutId() { return R.layout.message_tabview; }
	
	@Override
	public void onCreate() {
		
		activity.findViewById(R.id.btn_message_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteMessage();
			}
		});
		
		activity.findViewById(R.id.btn_message_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final String addressToMessage = message.getMediaAddress();
		final String mediaMailAdminAddress = Core.getInstance().getMediaMailAdminAddress();
		// The call button shows only when video is available and both the media address and the
		// media mail admin address are non-empty. Otherwise it is hidden.
		if (!Core.getInstance().isVideoAvailable() || addressToMessage == null || addressToMessage.isEmpty()  || mediaMailAdminAddress == null || mediaMailAdminAddress.isEmpty()) {
			setViewVisibility(R.id.btn_message_call, View.GONE);
		}else {
			activity.findViewById(R.id.btn_message_call).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The media address is read again at click time and is preferred. The admin
					// address is used only when the media address is empty.
					if (message.getMediaAddress() != null && !message.getMediaAddress().isEmpty()){
						activity.call(addressToMessage);
					}else if(mediaMailAdminAddress != null && !mediaMailAdminAddress.isEmpty()){
						activity.call(mediaMailAdminAddress);
					}
				}
			});
		}
		
		// The sender is treated as callable only if it contains both "@" and "."; otherwise the
		// call icon is hidden.
		if(message.getSender() != null && message.getSender().contains("@") && message.getSender().contains(".")){
			activity.findViewById(R.id.image_message_call).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.call(message.getSender());
				}
			});
		}else{
			activity.findViewById(R.id.image_message_call).setVisibility(View.GONE);
		}
		
		// In the tablet landscape case the back button is hidden, and onBackPressed shows a
		// placeholder instead of swapping back.
		if (isTabletView && Core.getInstance().isLandscape()) {
			setViewVisibility(R.id.btn_message_back, View.GONE);
		} else {
			isTabletView = false;
			setViewVisibility(R.id.btn_message_back, View.VISIBLE);
		}
		
		ImageView image = (ImageView) activity.findViewById(R.id.image_message_icon);
		
		setLabel(R.id.label_message_from, message.getSender());
		setLabel(R.id.label_message_time, dateFormat.format(message.getTimestamp()));
		setLabel(R.id.label_message_text, message.getText());
		
		// load the sender's contact data if available
	    int contactIndex = Contacts.containsAddress(message.getSender());
	    // A non-negative index means the sender is a contact. The image comes from ImageList and
	    // is set only when one is returned, so otherwise the layout's icon stays.
	    if (contactIndex >= 0) {
	    	ContactItem contact = Contacts.getContact(contactIndex);
	    	Bitmap b = ImageList.getImage(contact.getImageUrl());
			if (b != null) {
				image.setImageBitmap(b);
			}
			setLabel(R.id.label_message_from, contact.getDisplayName());
	    }
	    Core.getInstance().updateMainTabIcons();
	
	}
	
	public void deleteMessage() {
		// setCancelable(false) means back and outside touches do not close the dialog. Only yes or
		// no does.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setMessage(activity.getString(R.string.label_message_delete_question))
		.setCancelable(false)
		.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Steps run in this order: start the delete task, leave the view, remove the
				// message from Core's list, then refresh the previous view. swappedFrom must be a
				// MessagesTabView, or the cast throws ClassCastException.
				new MessageAsyncTask(message.getId(), MessageAsyncTask.ACTION_DELETE).execute();
				onBackPressed();
			
				// remove message from messages list
				Core.getInstance().deleteMessage(message);

				// make sure that the message is actually visibly gone from the message view
				MessagesTabView previousView = (MessagesTabView) swappedFrom;
				previousView.updateListView();
			}
		})
		.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		deleteDialog = builder.create();
		deleteDialog.show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dismisses the dialog so it does not outlive this view. onBackPressed also reaches this
		// through onDestroy.
		if (deleteDialog != null) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Does nothing when there is no previous view. Always returns false.
		if (swappedFrom != null) {
			if (isTabletView && Core.getInstance().isLandscape()) {
				moveTo(new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_messages_no_message_selected)));
				
			} else {
				swapTo(swappedFrom);
			}
			onDestroy();
		}
		return false;
	}

}
