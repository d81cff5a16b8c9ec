package se.dalnetro.mymmxtc.tabview;

import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import se.dalnetro.mymmx.mobile.caag4.R;

import se.dalnetro.mymmxtc.base.Core;

public class AboutTabView extends BaseTabView{
	@Override
	public int getLayoutId() {
		return R.layout.about_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Core.getInstance().isTablet()){
			activity.findViewById(R.id.btn_about_settings).setVisibility(View.GONE);
		}else{
			activity.findViewById(R.id.btn_about_settings).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moveTo(new SettingsListTabView());
					
				}
			});
		}
		
		Core core = Core.getInstance();
		setLabel(R.id.label_about_username, core.getUsername());
		setLabel(R.id.label_about_displayname, core.getDisplayAddress());
		setLabel(R.id.label_about_sipaddress, core.getDisplaySipAddress());
		setLabel(R.id.label_about_registrar, core.getDomain());
		
		setLabel(R.id.label_about_version, core.getVersion());
		
		TextView licence = (TextView)activity.findViewById(R.id.label_about_licence);
		// The anchor only gives the text link styling; opening the file is done by the click
		// listener below, not by the href.
		licence.setText(Html.fromHtml("<a href=\"a\">License</a>"));
		licence.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swapTo(new AboutWebTabView("file:///android_asset/copying.txt"));
			}
		});
		
		TextView copyright = (TextView)activity.findViewById(R.id.label_about_copyright);
		copyright.setText(Html.fromHtml("<a href=\"a\">Copyright</a>"));
		copyright.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swapTo(new AboutWebTabView("file:///android_asset/readme.txt"));
			}
		});
	}
	
	@Override
	public boolean onBackPressed() {
		// While a web view is shown on top, it handles back itself and its result is returned.
		if (swappedTo != null){
			return swappedTo.onBackPressed();
		}else if (swappedFrom != null){
			// Swaps back to the previous view and then tears this one down; false is returned in
			// this case too.
			swapTo(swappedFrom);
			onDestroy();
		}
		return false;
	}

}
