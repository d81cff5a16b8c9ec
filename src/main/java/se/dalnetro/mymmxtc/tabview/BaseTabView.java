/*
 * Base class for a screen shown inside a TabView. Screens are linked through swappedFrom and
 * swappedTo, so a tab holds a chain whose last link is the visible view. moveTo pauses the current
 * screen, links and focuses the new one, and inflates its layout on first use. It calls onCreate
 * on the first visit and onResume on later ones. swapTo also records the back link that returning
 * depends on. Pause, resume and back calls go to swappedTo when it is set, otherwise to subTab;
 * destroy goes to both.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;
import se.dalnetro.mymmxtc.base.Core;

public class BaseTabView {

    private View view;
    private boolean created = false;

    protected BaseTabViewActivity activity = null;
    protected BaseTabView swappedFrom = null;
    protected BaseTabView swappedTo = null;
    protected TabView subTab = null;
    protected TabView tab = null;
    AlertDialog confirmDialog = null;

    /**
     * moveTo inflates this layout for a view that has none. It is -1 here, so a subclass that is
     * moved to without a preset view must override it.
     */
    public int getLayoutId() {
        return -1;
    }

    public TabView getSubTab() {
        return subTab;
    }

    public View getView() {
        return view;
    }

    /**
     * Follows the swappedTo links to the end of the chain. Example: for A to B to C, calling it on
     * A returns C.
     */
    public BaseTabView getLeafView() {
        if (swappedTo != null) {
            return swappedTo.getLeafView();
        }
        return this;
    }

    public BaseTabView getSwappedTo() {
        return swappedTo;
    }

    public BaseTabView getSwappedFrom() {
        return swappedFrom;
    }

    public boolean isPastCreate() {
        return created;
    }

    // setter
    public void setView(View view) {
        this.view = view;
    }

    public void setTab(TabView tab) {
        this.tab = tab;
    }

    public void setSwappedFrom(BaseTabView from) {
        swappedFrom = from;
    }

    /**
     * Sets both directions of the link, so to must be non-null.
     */
    public void setSwappedTo(BaseTabView to) {
        to.setSwappedFrom(this);
        swappedTo = to;
    }

    public void setActivity(BaseTabViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Null and empty addresses are ignored.
     */
    public void call(String address) {
        if (address != null && address.length() > 0) {
            activity.call(address);
        }
    }

    /**
     * Clears the forward link, which makes this view the leaf of its chain.
     */
    public void focus() {
        swappedTo = null;
    }

    /**
     * Moves "this" to the new view which removes the old tabview.
     */
    public void moveTo(TabView targetTab, BaseTabView newView) {
        // pause current if we can
        onPause();

        // The forward link is set first. focus then clears only newView's own forward link, so
        // newView becomes the leaf.
        swappedTo = newView;
        newView.setActivity(activity);
        newView.setTab(targetTab);
        newView.focus();

        // should we inflate the view lazy?
        if (newView.getView() == null) {
            // The layout is inflated only once, and the view is kept for later moves.
            View view = targetTab.inflateView(newView.getLayoutId());
            newView.setView(view);
        }

        targetTab.setContent(newView.getView());

        // start new on first + resume
        if (!newView.isPastCreate()) {
            newView.onCreate();
        } else {
            newView.onResume();
        }
    }

    /**
     * Uses this view's own tab, which must already be set.
     */
    public void moveTo(BaseTabView newView) {
        moveTo(tab, newView);
    }

    /**
     * Records the back link on newView so that it can later return here.
     */
    public void swapTo(TabView targetTab, BaseTabView newView) {
        newView.setSwappedFrom(this);
        moveTo(targetTab, newView);
    }

    public void swapTo(BaseTabView newView) {
        newView.setSwappedFrom(this);
        moveTo(newView);
    }

    public void setViewEnabled(int id, boolean enabled) {
        View view = activity.findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public void setViewVisibility(int id, int visibility) {
        View view = activity.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setLabel(int id, String text) {
        TextView label = (TextView) activity.findViewById(id);
        if (label != null) {
            label.setText(text);
        }
    }

    public void setImageResource(int id, int resourceId) {
        ImageView image = (ImageView) activity.findViewById(id);
        if (image != null) {
            image.setImageResource(resourceId);
        }
    }

    // overrides
    public void onCreate() {
        created = true;
    }

    /**
     * Forwards to at most one target and prefers swappedTo over subTab.
     */
    public void onResume() {
        TabHistoryManager.clear();
        if (swappedTo != null) {
            swappedTo.onResume();
        } else if (subTab != null) {
            subTab.onResume();
        }
    }

    /**
     * Hides the keyboard and sets the window's soft-input mode, then pauses the leaf side of the
     * chain; activity must already be set.
     */
    public void onPause() {
        // hide soft keyboard
        Core.getInstance().hideKeyboard();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (swappedTo != null) {
            swappedTo.onPause();
        } else if (subTab != null) {
            subTab.onPause();
        }
    }

    /**
     * Unlike pause and resume, this destroys both swappedTo and subTab when they are set.
     */
    public void onDestroy() {
        // dismiss alert dialogs
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (swappedTo != null) {
            swappedTo.onDestroy();
        }
        if (subTab != null) {
            subTab.onDestroy();
        }
    }

    /**
     * Returns the leaf's answer. true means default back handling should go ahead.
     */
    public boolean onBackPressed() {
        if (swappedTo != null) {
            return swappedTo.onBackPressed();
        } else if (subTab != null) {
            return subTab.onBackPressed();
        }
        // return true if back is supposed to work
        return true;
    }

    /**
     * A button is added only when its text is non-empty. The dialog is stored so that onDestroy
     * can dismiss it, and because it is cancelable it can close without either listener running.
     */
    public void showConfirmationDialog(String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener positiveAction, DialogInterface.OnClickListener negativeAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(true);

        if (positiveButtonText != null && !positiveButtonText.isEmpty()) {
            builder.setPositiveButton(positiveButtonText, positiveAction);
        }
        if (negativeButtonText != null && !negativeButtonText.isEmpty()) {
            builder.setNegativeButton(negativeButtonText, negativeAction);
        }
        confirmDialog = builder.create();

        confirmDialog.show();
    }
}
