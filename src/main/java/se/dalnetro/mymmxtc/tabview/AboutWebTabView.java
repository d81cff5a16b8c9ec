/*
 * Shows a bundled file in a WebView, with a back button that leaves the same way as the system
 * back key. The path is given at construction and loaded when the view is created.
 */
package se.dalnetro.mymmxtc.tabview;

import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import se.dalnetro.mymmx.mobile.caag4.R;

public class AboutWebTabView extends BaseTabView{
	private String filePath = "";
	public AboutWebTabView(String filePath){
		this.filePath = filePath;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.about_web_tabview;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		activity.findViewById(R.id.btn_about_web_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		WebView webView = (WebView)activity.findViewById(R.id.web_about_web);
		webView.loadUrl(Uri.parse(filePath).toString());
	}

	@Override
	public boolean onBackPressed() {
		// Moves back to the view that swapped to this one and destroys itself; the result is
		// always false.
		if (swappedFrom != null){
			moveTo(swappedFrom);
			onDestroy();
		}
		return false;
	}
}
