/*
 * Shows a list of contacts with an optional search field and add button, and opens a contact
 * editor when a row is chosen. Subclasses supply the items through createList; refreshList stores
 * them in contacts and binds a new adapter whose rows are filled by presentItem, and the search
 * field rebinds the list with filtered results. When the layout has a sub tab area, the editor
 * opens there next to the list and selectedIndex highlights the chosen row; otherwise the editor
 * replaces the whole view. currentView tracks the open editor so unsaved changes can be confirmed
 * before switching contacts.
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.ListBaseAdapter;
import se.dalnetro.mymmxtc.base.SearchComparator;
import se.dalnetro.mymmxtc.base.SearchField;

public class BaseContactsTabView extends BaseTabView {
	/**
	 * Created once in onCreate; onResume hands it the reloaded list because refreshList replaces
	 * the contacts reference.
	 */
	SearchField<ContactItem> searchField;
	/**
	 * Editor currently shown, or null; used to ask about unsaved changes and to find the row to
	 * highlight.
	 */
	ContactAddEditTabView currentView;
	List<ContactItem> contacts;
	/**
	 * Adapter position of the highlighted row; -1 highlights nothing.
	 */
	int selectedIndex = -1;

	public int getLayoutId() {
		return R.layout.contacts_base_tabview;
	}
	
	public void onCreate() {
		super.onCreate();
		// subTab is only created when the layout holds the sub tab view, and everywhere below a
		// non-null subTab selects the side-by-side behaviour.
		if (getSubTabId() >= 0 && activity.findViewById(getSubTabId()) != null){
			subTab = new TabView(activity, activity.findViewById(getSubTabId()), tab);
			swapTo(subTab, new SimpleTabView(R.layout.tablet_default_item_view, activity.getString(R.string.label_contacts_no_contact_selected)));
		}
		
		View add = activity.findViewById(R.id.btn_contacts_base_add_contcat);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (subTab != null){
					// Clearing the selection and invalidating redraws the list without a
					// highlighted row while the blank editor is open.
					selectedIndex = -1;
					ListView list = (ListView) activity.findViewById(R.id.list_contacts_base_list);
					if (list != null){
						list.invalidateViews();
					}
					swapTo(subTab, new ContactAddEditTabView(null, new String[] {"",""}, true));
				}else{
					swapTo(new ContactAddEditTabView(null, new String[] {"",""}, false));
				}
			}
		});

		// Must run before createSearchField, which takes getList() and would otherwise receive the
		// still unset contacts list.
		refreshList();

		createSearchField();
		
		// Hidden by default; subclasses that want search or adding show them again after calling
		// this method.
		setViewVisibility(R.id.edit_contacts_base_search, View.GONE);
		setViewVisibility(R.id.btn_contacts_base_add_contcat, View.GONE);
		selectDefault();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (subTab != null)
			swapTo(subTab, new SimpleTabView(R.layout.tablet_default_item_view,activity.getString(R.string.label_contacts_no_contact_selected)));
		
		EditText search = (EditText)activity.findViewById(R.id.edit_contacts_base_search);
		if (search != null)
			search.setText("");
		
		// Reloading replaces contacts, so the search field is given the new list, and
		// selectDefault then reopens the first contact on tablets.
		refreshList();
		searchField.setList(getList());
		selectDefault();
	}
	
	public void selectDefault(){
		// Clearing currentView first means showContact sees no modified editor and opens the first
		// contact without asking.
		currentView = null;
		if (Core.getInstance().isTablet() && (getList() != null && getList().size() > 0))
			showContact(getList().get(0), 0);
	}

	public int getSubTabId(){
		return R.id.contacts_base_contact_display;
	}

	public int getListId(){
		return R.id.list_contacts_base_list;
	}
	
	public int getEmptyLabelId(){
		return R.id.label_contacts_base_empty;
	}

	public int getListItemId(){
		return R.layout.contacts_item;
	}

	public int getListItemBackgroundId(){
		return R.id.contacts_item_body;
	}

	public int getListItemImageId(){
		return R.id.image_contacts_item_image;
	}

	/**
	 * Returns null here, which refreshList treats as no new items: the old list stays and the
	 * empty label is shown.
	 */
	public List<ContactItem> createList(){
		return null;
	}
	
	public List<ContactItem> getList(){
		return contacts;
	}
	
	private void createSearchField() {
		EditText search = (EditText)activity.findViewById(R.id.edit_contacts_base_search);
		searchField = new SearchField<ContactItem>(search, getList(), new SearchComparator<ContactItem>() {
			@Override
			public boolean matchesSearch(String search, ContactItem contactItem) {
				// Matching is a case-insensitive substring test on the display name, then on the
				// SIP address; an empty search matches every contact, since contains of an empty
				// string is true.
				search = search.toLowerCase();
				String displayName = contactItem.getDisplayName().toLowerCase();
				if(displayName.contains(search)){
					return true;
				}

				String sipAddress = contactItem.getSipAddress().toLowerCase();
				if (sipAddress.contains(search))
					return true;

				return false;
			}

			@Override
			public void onSearchComplete(List<ContactItem> result) {
				// The filtered result becomes the adapter's list, so row positions from here on
				// index into the result rather than into contacts.
				ListView list = (ListView) activity.findViewById(getListId());
				if (list != null)
					list.setAdapter(new ContactsListAdapter(activity, getListItemId(), result));
			}
		});
	}

	public void presentItem(final int index, final ContactItem item, View view, ViewGroup container){
		if (item == null)
			return;

		ImageView imageView = (ImageView) view.findViewById(R.id.image_contacts_item_image);
		// With no image URL the row keeps the default image the adapter set before calling this
		// method.
		if (item.getImageUrl() != null && !item.getImageUrl().isEmpty())
			ImageList.downloadImage(item.getImageUrl(), imageView);

		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContact(item, index);
			}
		});
		
		TextView nameView = (TextView) view.findViewById(R.id.label_contacts_item_name);
		nameView.setText(item.getDisplayName());
		nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContact(item, index);
			}
		});

		ImageButton callContactButton = (ImageButton)view.findViewById(R.id.image_contacts_item_call);
		// The call button is hidden on tablets, where rows only open the contact.
		callContactButton.setVisibility(Core.getInstance().isTablet() ? View.GONE : View.VISIBLE);
		callContactButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				call(item.getSipAddress());
			}
		});

		ImageView isFavoriteImageView = (ImageView) view.findViewById(R.id.image_contacts_item_favorite);
		// The favourite marker is shown and clickable only for favourites; it opens the contact as
		// the image and name do.
		if (item.isFavorite()) {
			isFavoriteImageView.setVisibility(View.VISIBLE);
			isFavoriteImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showContact(item, index);
				}
			});
		} else {
			isFavoriteImageView.setVisibility(View.GONE);
		}
	}

	public void showContact(final ContactItem item, int index) {
		// The index is recorded before any dialog, whatever the user then chooses.
		selectedIndex = index;
		// The unsaved-changes prompt is only raised on tablets with an open, modified editor.
		if (Core.getInstance().isTablet() && currentView != null && currentView.isModified()){
			showConfirmationDialog(activity.getString(R.string.label_contact_alert_unsaved), activity.getString(R.string.button_yes), activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Answering yes opens the new contact only if saving succeeds; answering no
					// drops the edits and opens it.
					if (currentView.save())
						enterContact(item);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					enterContact(item);
				}
			});
		}else{
			enterContact(item);
		}
	}
	
	public void enterContact(ContactItem item){
		// The editor is created with the item and a null string array, and is told whether it sits
		// in the sub tab.
		currentView = new ContactAddEditTabView(item, null, subTab != null);
		if (subTab != null){
			ListView list = (ListView) activity.findViewById(getListId());
			swapTo(subTab, currentView);
			// Invalidating after the swap redraws the rows so the highlight moves to
			// selectedIndex.
			if (list != null){
				list.invalidateViews();
			}
		}else{
			swapTo(currentView);
		}
	}
	
	public void refreshList(){
		if (getListId() >= 0 && getListItemId() >= 0){
			// A plain reload forgets the open editor and clears the highlight.
			currentView = null;
			refreshList(createList(), -1);
		}
	}
	
	public void refreshList(ContactAddEditTabView currentView){
		if (getListId() >= 0 && getListItemId() >= 0){
			this.currentView = currentView;
			int index = -1;
			// The index is the position of the editor's item in contacts as held before the
			// reload; for contacts A, B, C and item B it is 1, and if nothing matches the loop
			// ends at the list size, which highlights no row.
			if (currentView != null && currentView.getItem() != null){
				index = 0;
				for (ContactItem item : contacts){
					if (item.equals(currentView.getItem()))
						break;
					index++;
				}
			}
			refreshList(createList(), index);
		}
	}
			
	public void refreshList(List<ContactItem> contacts, int index){
		selectedIndex = index;
		// A null list keeps the previous contacts and adapter but still switches to the empty
		// label below.
		if (contacts != null){
			this.contacts = contacts;
			ListView list = (ListView) activity.findViewById(getListId());
			if (list != null)
				list.setAdapter(new ContactsListAdapter(activity, getListItemId(), contacts));
		}
		if (contacts == null || contacts.size()==0) {
			setViewVisibility(R.id.list_contacts_base_list, View.GONE);
			setViewVisibility(getEmptyLabelId(), View.VISIBLE);
		} else {
			setViewVisibility(R.id.list_contacts_base_list, View.VISIBLE);
			setViewVisibility(getEmptyLabelId(), View.GONE);
		}
	}

	public class ContactsListAdapter extends ListBaseAdapter {
		public ContactsListAdapter(Context context, int layout, List items) {
			super(context, layout, items);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent){
			if (getListItemImageId() >= 0) {
				// Rows may be reused, so the image is reset to the default before presentItem may
				// start a download into it.
				ImageView imageView = (ImageView) convertView.findViewById(getListItemImageId());
				if (imageView != null)
					imageView.setImageResource(R.drawable.contact_default);
			}
			
			if (getListItemBackgroundId() >= 0){
				View item = convertView.findViewById(getListItemBackgroundId());
				if (item != null){
					// Only when a sub tab exists is the row at selectedIndex highlighted; every
					// other row gets the plain background, which also clears a highlight left on a
					// reused row.
					if (position == selectedIndex && subTab != null)
						item.setBackgroundResource(R.drawable.list_item_selected_background);
					else
						item.setBackgroundResource(R.drawable.list_item_background);
				}
			}
			
			ContactItem item = (ContactItem) getItem(position);
			presentItem(position, item, convertView, parent);
			return convertView;
		}
	}
}
