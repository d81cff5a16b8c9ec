/*
 * Ties one ImageView button to one tab content. Clicking an inactive button sets the selected
 * image, lets the TabView deactivate the previous button, inflates the content's layout on first
 * use, swaps it into the slot, then calls onCreate the first time or onResume after that.
 */
package se.dalnetro.mymmxtc.tabview;

import android.view.View;
import android.widget.ImageView;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;

public class TabViewButton {
    private TabView tabView = null;
    private BaseTabView content = null;
    private boolean isActive = false;
    private ImageView button;

    public TabViewButton(TabView tabView, View button, BaseTabView content) {
        this.tabView = tabView;
        this.content = content;
        // The button view must be an ImageView.
        this.button = (ImageView)button;
        // The TabView's activity must be a BaseTabViewActivity.
        content.setActivity((BaseTabViewActivity)tabView.getActivity());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onClickEvent();
            }
        });
    }

    public BaseTabView getContent() {
        return content;
    }

    public boolean isActive() {
        return isActive;
    }

    public void deactivate() {
        isActive = false;
        content.onPause();
        button.setImageResource(R.drawable.tab_button_background);
    }

    public void onClickEvent() {
        // Clicking the button that is already active does nothing.
        if (!isActive) {
            button.setImageResource(R.drawable.tab_button_selected);
            tabView.setActiveButton(this);
            isActive = true;
            boolean resumed = true;

            // A null view means the content has never been shown. It is inflated once and kept, so
            // later activations reuse it and call onResume instead of onCreate.
            if (content.getView() == null) {
                resumed = false;
                View view = tabView.inflateView(content.getLayoutId());
                content.setView(view);
            }
            tabView.setContent(content.getView());

            // Focus comes before the onCreate or onResume call.
            content.focus();

            if (resumed) {
                content.onResume();
            } else {
                content.onCreate();
            }
        }
    }
}
