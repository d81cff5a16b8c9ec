/*
 * Shows a screen for adding or editing one contact. onCreate fills the fields from the given
 * ContactItem, or for a new contact from the info array, then wires the buttons and a shared
 * TextWatcher that re-runs isModified to dim or enable Save. save validates the fields, rejects an
 * address held by another contact, writes the values into the item and passes it to Contacts.
 * Navigation afterwards depends on isTablet and on the swappedFrom tab: on a tablet the list
 * beside this view is refreshed or replaced, and on a phone the view swaps back to the tab it came
 * from.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;

public class ContactAddEditTabView extends BaseTabView {
	
	/**
	 * Null means a new contact; save replaces it with the stored item, so later comparisons and
	 * button handlers see the saved contact.
	 */
	private ContactItem contactItem = null;
	/**
	 * When non-null, index 0 pre-fills the name and index 1 the SIP address; both are read without
	 * a length check, so the array needs at least two elements.
	 */
	private String[] info = null;
	/**
	 * Kept so onDestroy can dismiss a delete confirmation that is still open.
	 */
	private AlertDialog deleteConfirmDialog = null;
	private boolean isTablet;

    public ContactAddEditTabView(ContactItem contactItem, String[] info, boolean isTablet) {
    	this.contactItem = contactItem;
    	this.info = info;
    	this.isTablet = isTablet;
    }

    public int getLayoutId() {
    	return R.layout.contact_add_edit_tabview;
    }

    public void onCreate() {
    	super.onCreate();

        // Hide keyboard by default and pan the window when it is shown
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
    	if (contactItem != null) {
    		setLabel(R.id.label_contact_add_edit_top_name, contactItem.getDisplayName());
			setLabel(R.id.edit_contact_name, contactItem.getDisplayName());
			setLabel(R.id.edit_contact_sipaddress, contactItem.getSipAddress());
			setLabel(R.id.edit_contact_quick_dial, contactItem.getQuickDial());
			setLabel(R.id.edit_contact_url, contactItem.getImageUrl());
			ImageView image = (ImageView)activity.findViewById(R.id.image_contact_add_edit_image);
			if (contactItem.getImageUrl() != null && !contactItem.getImageUrl().isEmpty()) {
				ImageList.downloadImage(contactItem.getImageUrl(), image);
			} else {
				image.setImageResource(R.drawable.contact_default);
			}
			if (contactItem.isFavorite()) {
				setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_favorite);
			} else {
				setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_none_favorite);
			}
			
			// Cancel is only offered while creating; an existing contact leaves through the
			// contacts button or back instead.
			activity.findViewById(R.id.btn_contact_cancel).setVisibility(View.GONE);

    		// A negative id hides every editable field and label and removes Save and Delete,
    		// leaving only the header, image and call button.
    		if (contactItem.getId() < 0) {
    			setViewVisibility(R.id.label_contact_name, View.INVISIBLE);
    			setViewVisibility(R.id.edit_contact_name, View.INVISIBLE);
    			setViewVisibility(R.id.label_contact_sip_address, View.INVISIBLE);
    			setViewVisibility(R.id.edit_contact_sipaddress, View.INVISIBLE);
    			setViewVisibility(R.id.label_contact_quick_dial, View.INVISIBLE);
    			setViewVisibility(R.id.edit_contact_quick_dial, View.INVISIBLE);
    			setViewVisibility(R.id.edit_contact_url, View.INVISIBLE);
    			setViewVisibility(R.id.label_contact_image_url_topic, View.INVISIBLE);
    			setViewVisibility(R.id.btn_contact_save, View.GONE);
    			setViewVisibility(R.id.btn_contact_delete, View.GONE);
    		}
		} else {
			setLabel(R.id.label_contact_add_edit_top_name, activity.getString(R.string.label_contact_new_contact));
			if (info != null) {
				if (info[0] != null && !info[0].isEmpty()) {
					String name = info[0];
					if (name.contains("@")) {
						String[] parts = name.split("@");
						name = parts[0];
					}
					setLabel(R.id.edit_contact_name, name);
				}
				if (info[1] != null && !info[1].isEmpty()) {
					setLabel(R.id.edit_contact_sipaddress, info[1]);
				}
			}
		}

        setViewVisibility(R.id.btn_contact_contacts, isTablet ? View.GONE : View.VISIBLE);

        // The star is hidden in every case here, after its image was chosen above.
        setViewVisibility(R.id.image_contact_add_edit_star, View.GONE);
        
    	ImageButton callButton = (ImageButton)activity.findViewById(R.id.image_contact_call);
    	// The call listener reads contactItem when clicked, so it dials the address as last saved.
    	if (contactItem != null) {
    		callButton.setVisibility(View.VISIBLE);
        	callButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				call(contactItem.getSipAddress());
    			}
    		});
    	} else {
    		callButton.setVisibility(View.GONE);
    	}
    	
    	activity.findViewById(R.id.btn_contact_save).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clicks with no changes do nothing. On a tablet a successful save turns this into
				// an existing contact, so Delete is shown and Cancel hidden without rebuilding the
				// view.
				if (isModified()) {
					if (save()) {
						if (isTablet) {
							if (swappedFrom instanceof AllContactsTabView) {
					        	activity.findViewById(R.id.btn_contact_delete).setVisibility(View.VISIBLE);
					        	activity.findViewById(R.id.btn_contact_cancel).setVisibility(View.GONE);
					        	
								AllContactsTabView allContactsTab = (AllContactsTabView)swappedFrom;
								allContactsTab.refreshList(ContactAddEditTabView.this);
							}
						} else {
							returnToList();
						}
					}
				}
			}
		});

    	View deleteButton = activity.findViewById(R.id.btn_contact_delete);
    	if (deleteButton != null) {
    		deleteButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
					if (contactItem != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							.setMessage(activity.getString(R.string.label_contact_delete_question))
							.setCancelable(true)
							.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// On a tablet opened from the contact list, this pane is first
									// replaced by a placeholder and then the list is refreshed. On
									// a phone the view returns to the list. On a tablet opened
									// from anywhere else, no navigation happens.
									Contacts.delete(contactItem);
									deleteConfirmDialog = null;
									if (isTablet && swappedFrom instanceof AllContactsTabView) {
										AllContactsTabView allContactsTab = (AllContactsTabView)swappedFrom;
										ContactAddEditTabView.this.moveTo(new SimpleTabView(R.layout.tablet_default_item_view,
												activity.getString(R.string.label_contacts_no_contact_selected)));
										allContactsTab.refreshList();
									} else if (!isTablet) {
										returnToList();
									}
								}
							})
							.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									deleteConfirmDialog = null;
								}
							});
						deleteConfirmDialog = builder.create();
						deleteConfirmDialog.show();
					}
    			}
    		});
    		// Only a positive id shows Delete; a new contact, id 0, or a negative id hides it.
    		if (contactItem != null && contactItem.getId() > 0)
    			deleteButton.setVisibility(View.VISIBLE);
    		else
    			deleteButton.setVisibility(View.GONE);
    	}
    	
    	activity.findViewById(R.id.btn_contact_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				returnToList();
			}
		});

    	activity.findViewById(R.id.btn_contact_contacts).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
    	
    	activity.findViewById(R.id.image_contact_add_edit_star).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleFavorite();
			}
		});
    	
    	// Sets the starting state of Save before the watchers are attached, so a form pre-filled
    	// from info starts enabled.
    	enableSaveButton(isModified());

    	TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				enableSaveButton(isModified());
			}
		};
		
    	setEditListener(R.id.edit_contact_name, watcher);
    	setEditListener(R.id.edit_contact_sipaddress, watcher);
    	setEditListener(R.id.edit_contact_quick_dial, watcher);
    	setEditListener(R.id.edit_contact_url, watcher);
    }
    
	/**
	 * The view found by id must be a TextView, or the cast fails.
	 */
	void setEditListener(int id, TextWatcher watcher) {
    	TextView textView = (TextView)activity.findViewById(id);
    	textView.addTextChangedListener(watcher);
    }

    public void onDestroy() {
    	super.onDestroy();
    	// Dismissing the dialog here keeps a delete confirmation from staying on screen after this
    	// view is torn down.
    	if (deleteConfirmDialog != null) {
    		deleteConfirmDialog.dismiss();
    		deleteConfirmDialog = null;
    	}	
    }
    
	@Override
	public void onPause() {
		super.onPause();
    	Core.getInstance().hideKeyboard();
	}

    public ContactItem getItem() {
    	return contactItem;
    }
    
    /**
     * An existing contact is edited in place; otherwise a fresh ContactItem is filled in. Returns
     * false after showing an alert when validation fails.
     */
    public boolean save() {
    	ContactItem contact;
    	if (contactItem != null)
    		contact = contactItem;
    	else
    		contact = new ContactItem();
    	
    	TextView displayName = (TextView)activity.findViewById(R.id.edit_contact_name);
    	TextView sipAddress = (TextView)activity.findViewById(R.id.edit_contact_sipaddress);
    	TextView quickDial = (TextView)activity.findViewById(R.id.edit_contact_quick_dial);
    	TextView imageUrl = (TextView)activity.findViewById(R.id.edit_contact_url);

    	// The name is checked before the SIP address, so only the first missing one is reported.
    	// Quick dial and image URL may be empty.
    	if (displayName.getText().toString().isEmpty()) {
    		showConfirmationDialog(activity.getString(R.string.label_contact_alert_displayname),
    							   activity.getString(R.string.button_ok),
    							   null,
    							   null,
    							   null);
    		return false;
    	} else if (sipAddress.getText().toString().isEmpty()) {
    		showConfirmationDialog(activity.getString(R.string.label_contact_alert_sipaddress),
					   activity.getString(R.string.button_ok),
					   null,
					   null,
					   null);
			return false;
    	} else {
    		String sip = sipAddress.getText().toString();
    		int contactIndex = Contacts.containsAddress(sip);
    		// Uses reference equality. Editing a contact without changing its own address finds
    		// that same object and passes, while an address that belongs to a different contact is
    		// rejected as a duplicate.
    		if (contactIndex == -1 || contact == Contacts.getContact(contactIndex)) {
    			contact.setDisplayName(displayName.getText().toString());
    			contact.setSipAddress(sip);
    			contact.setQuickDial(quickDial.getText().toString());
    			// A stored null URL never equals the field text, so the download runs whenever the
    			// stored URL is null.
    			if (!imageUrl.getText().toString().equals(contact.getImageUrl())) {
					String url = imageUrl.getText().toString();
					ImageList.ImageDownloader downloader = new ImageList.ImageDownloader(url, null);
					downloader.execute();
	    			contact.setImageUrl(url);
    			}
    			// Called for both new and edited contacts.
    			Contacts.add(contact);
    			enableSaveButton(false);
				contactItem = contact;
				setLabel(R.id.label_contact_add_edit_top_name, contactItem.getDisplayName());

				if (isTablet) {
					if (swappedFrom instanceof AllContactsTabView) {
						AllContactsTabView allContactsTab = (AllContactsTabView)swappedFrom;
						allContactsTab.refreshList(this);
					}
				}
    			return true;
    		} else {
    			showConfirmationDialog(activity.getString(R.string.label_contact_alert_duplicate),
    					activity.getString(R.string.button_ok),
    					null,
    					null,
    					null);
   				return false;
    		}
    	}
    }
    
    /**
     * For a new contact, the form counts as modified when the name, SIP address or image URL has
     * text; quick dial is ignored. For an existing contact, each field is compared through
     * isStringEqual, which treats null and "" alike. For example, stored URL "x" with an empty
     * field counts as modified, while stored null with an empty field does not.
     */
    public boolean isModified() {
    	boolean isModified = true;
    	
    	TextView displayName = (TextView)activity.findViewById(R.id.edit_contact_name);
    	TextView sipAddress = (TextView)activity.findViewById(R.id.edit_contact_sipaddress);
    	TextView quickDial = (TextView)activity.findViewById(R.id.edit_contact_quick_dial);
    	TextView imageUrl = (TextView)activity.findViewById(R.id.edit_contact_url);
    	if (contactItem == null) {
        	if (displayName.getText().toString().isEmpty() && sipAddress.getText().toString().isEmpty() && imageUrl.getText().toString().isEmpty())
        		isModified = false;
    	} else {
        	// If any of the four views is missing, the form reports no changes.
        	if (displayName == null || sipAddress == null || quickDial == null || imageUrl == null)
        		isModified = false;

        	else if (!isStringEqual(displayName.getText().toString(), contactItem.getDisplayName()))
        		isModified = true;
        	else if (!isStringEqual(sipAddress.getText().toString(), contactItem.getSipAddress()))
        		isModified = true;
        	else if (!isStringEqual(quickDial.getText().toString(), contactItem.getQuickDial()))
        		isModified = true;
    		else if (imageUrl != null && !imageUrl.getText().toString().equals("")) {
	        	if (!isStringEqual(imageUrl.getText().toString(), contactItem.getImageUrl()))
	        		isModified = true;
	        	else
	        		isModified = false;
    		} else {
    			if (contactItem.getImageUrl() != null) {
	    			if (contactItem.getImageUrl().equals(""))
		        		isModified = false; 
	    			else
		        		isModified = true;
    			} else
    				isModified = false;
    		}
    	}
    	
    	return isModified;
    }
    
    /**
     * a must be non-null unless b is null or empty, because the last branch calls a.equals. Every
     * caller passes field text as a, which is never null.
     */
    private boolean isStringEqual(String a, String b) {
    	boolean equal = true;
    	if (a == null && b == null)
    		equal = true;
    	else if (a != null && a.equals("") && b == null)
    		equal = true;
    	else if (b != null && b.equals("") && a == null)
    		equal = true;
    	else equal = a.equals(b);
    	return equal;
    }
    
    public void toggleFavorite() {
		// The favorite limit is checked only when turning a favorite on; turning one off always
		// succeeds. contactItem must be non-null here. The star image is then set from the
		// resulting state, whether or not the toggle happened.
		if (!Contacts.canAddFavorite() && !contactItem.isFavorite()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.label_contacts_favorites_limit_reached));
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			contactItem.setFavorite(!contactItem.isFavorite());
		}
		if (contactItem.isFavorite()) {
			setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_favorite);
		} else {
			setImageResource(R.id.image_contact_add_edit_star, R.drawable.star_none_favorite);
		}
    }
    
    public void returnToList() {
    	// On a tablet, the view only acts when it was opened from history, replacing itself with a
    	// placeholder and updating that list. On a phone, it swaps back to the previous tab and
    	// then destroys itself.
    	if (isTablet) {
    		if (swappedFrom instanceof HistoryTabView) {
    			HistoryTabView historyTab = (HistoryTabView)swappedFrom;
    			this.moveTo(new SimpleTabView(R.layout.tablet_default_item_view,
    					activity.getString(R.string.label_history_no_item_selected)));
    			historyTab.updateListView();
    		}
    	} else if (swappedFrom != null) {
			swapTo(swappedFrom);
			onDestroy();
		}
    }
    
	@Override
	public boolean onBackPressed() {
		// Returns true only when nothing was unsaved and the view left directly.
		return back();
	}
    
    private void enableSaveButton(boolean enabled) {
    	// From and to are equal and the fill is kept, so the animation just holds the button at
    	// alpha 0.25 while disabled or 1.0 while enabled.
    	final float fromAlpha = enabled ? 1.0f : 0.25f;
    	final float toAlpha = enabled ? 1.0f : 0.25f;
    	AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
    	anim.setDuration(1);
    	anim.setFillAfter(true);
    	View saveButton = activity.findViewById(R.id.btn_contact_save);
    	saveButton.startAnimation(anim);
    	saveButton.setEnabled(enabled);
    }
    
    /**
     * With unsaved changes this shows a prompt and returns false. Yes leaves only if save
     * succeeds, so a validation error keeps the user on the form. No discards the edits and
     * leaves.
     */
    private boolean back() {
    	boolean returnValue = false;
		if (isModified()) {
			showConfirmationDialog(activity.getString(R.string.label_contact_alert_unsaved),
					activity.getString(R.string.button_yes),
					activity.getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (save()) {
								returnToList();
							}
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							returnToList();
						}
					});
    	} else {
			returnToList();
			returnValue = true;
    	}
    	return returnValue;
    }
}
