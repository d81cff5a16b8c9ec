/*
 * Shows the settings categories as a list and opens the tab view of the category the user taps.
 * When the layout has a settings_list_subtab area, the chosen view is shown in an embedded TabView
 * beside the list, with selectedIndex marking the highlighted row and currentView holding the view
 * on display. Otherwise a tap swaps this whole tab for the category's view. Before leaving a
 * settings tab with changed values, the user is asked whether to save them.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ListBaseAdapter;
import se.dalnetro.mymmxtc.base.Settings;

public class SettingsListTabView extends BaseTabView {

	/**
	 * This starts at -1 so that no row is highlighted until updateListView or a tap sets it.
	 */
	int selectedIndex = -1;
	BaseTabView currentView;

	@Override
	public int getLayoutId() {
		return R.layout.settings_list_tabview;
	}

	public class SettingsListAdapter extends ListBaseAdapter {
		public SettingsListAdapter(Context context, int resourceId,
				List<Settings.SettingsCategory> categories) {
			super(context, resourceId, categories);
		}

		@Override
		public View getItemView(int position, View v, ViewGroup parent) {
			// Row contents come from getListItemView, using the category at the same position; a
			// null v is returned as it came.
			View tv = v;
			
			if (tv != null) {
				Core core = Core.getInstance();
				Settings settings = core.getSettings();
				Settings.SettingsCategory category = settings.getCategories().get(
						position);
				tv = getListItemView(position, category, tv);
			}
			return tv;
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		Core core = Core.getInstance();
		// Categories are set up only when none exist, before the first list update needs them.
		if (core.getSettings().getCategories().size() == 0) {
			core.getSettings().setupCategories("");
		}

		updateListView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// No view is tracked until the list update below shows one in the sub tab.
		currentView = null;
		updateListView();
	}

	public void updateListView() {

		// Each call with the sub tab area present resets the selection to the first row. The first
		// call creates the sub TabView and shows SettingsGeneralTabView; later calls show the tab
		// view Settings returns for the first category's id.
		if (activity.findViewById(R.id.settings_list_subtab) != null) {
			selectedIndex = 0;
			View tabView = activity.findViewById(R.id.settings_list_subtab);
			tabView.setVisibility(View.VISIBLE);
			if (subTab == null) {
				subTab = new TabView(activity,
						activity.findViewById(R.id.settings_list_item_display),
						tab);
				BaseTabView newTabView = new SettingsGeneralTabView();
				swapTo(subTab, newTabView);
				newTabView.setTab(tab);
				currentView = newTabView;

			} else {
				Settings settings = Core.getInstance().getSettings();
					BaseTabView newTabView = 
							settings.getTabView(
									settings.getCategories().get(0).getId());
					swapTo(subTab, newTabView);
					newTabView.setTab(tab);
					currentView = newTabView;
			}
		}
		ListView listView = (ListView) activity
				.findViewById(R.id.list_settings_list);
		if (listView == null || activity == null
				|| Core.getInstance().getSettings() == null)
			return;
		// A new adapter is set on each call, so rows are rebuilt from the current categories and
		// selectedIndex.
		listView.setAdapter(new SettingsListAdapter(activity,
				R.layout.settings_list_item, Core.getInstance().getSettings()
						.getCategories()));
	}

	public void onCallAborted() {
		updateListView();
	}

	public View getListItemView(final int position, final Settings.SettingsCategory category,
			View tv) {

		TextView textView = (TextView) tv
				.findViewById(R.id.label_category_text);
		textView.setText(category.getName());

		// A negative image id means no icon. INVISIBLE hides the icon while keeping its space.
		if (category.getImageId() >= 0) {
			ImageView iconImage = (ImageView) tv
					.findViewById(R.id.image_settings_category_icon);
			iconImage.setImageResource(category.getImageId());
		} else {
			tv.findViewById(R.id.image_settings_category_icon).setVisibility(
					View.INVISIBLE);
		}
		// Both branches set a background, so a reused row view never keeps the highlight of the
		// row it showed before.
		if (position == selectedIndex) {
			tv.setBackgroundResource(R.drawable.list_item_selected_background);
		} else {
			tv.setBackgroundResource(R.drawable.list_item_background);
		}
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Categories that handle input receive the click themselves, with this tab passed
				// in, and no view switch happens here.
				if (category.isHandlingInput()) {
					category.onClick(SettingsListTabView.this);
				} else {
					Settings settings = Core.getInstance().getSettings();
					if (activity.findViewById(R.id.settings_list_subtab) != null) {
						if(currentView!=null && currentView instanceof BaseSettingsTabView)
						{
							final BaseSettingsTabView settingsTab = (BaseSettingsTabView)currentView;
							if(settingsTab.settingsChanged())
							{
								// The switch waits for the dialog: yes saves the current tab
								// first, and no switches without saving. Cancelling leaves the
								// selection and the view unchanged, because the return skips the
								// switch below.
								AlertDialog.Builder builder = new AlertDialog.Builder(activity)
								.setMessage(activity.getString(R.string.label_settings_message_unsaved_settings_question))
								.setCancelable(true)
								.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int id) {
										settingsTab.save();
										
										selectedIndex = position;
										tabletSwapTo(category);
									}
								})
								.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int id) {
										selectedIndex = position;
										tabletSwapTo(category);
									}
								});
								AlertDialog alert = builder.create();
				                alert.show();
				                return;
							}
						}
						selectedIndex = position;						
						tabletSwapTo(category);
					} else {
						swapTo(settings.getTabView(category.getId()));
					}
				}
			}

		});
		return tv;
	}

	public void tabletSwapTo(Settings.SettingsCategory category) {
		Core core = Core.getInstance();
		Settings settings = core.getSettings();
		
		// currentView is replaced before the swap so that later taps check the new view for
		// unsaved changes. invalidateViews redraws the rows so the highlight follows
		// selectedIndex, which callers set before calling this method.
		currentView = settings.getTabView(category.getId());
		swapTo(subTab, currentView);
		currentView.setTab(tab);
		ListView list = (ListView) activity.findViewById(R.id.list_settings_list);
		if(list != null) list.invalidateViews();
	}
}
