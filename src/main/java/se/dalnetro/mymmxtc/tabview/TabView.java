/*
 * Runs a set of tabs that share one content slot in the activity's view tree. addTabViewButton
 * wraps a view found by id in a TabViewButton. Clicking it makes setActiveButton deactivate the
 * old button and makes setContent swap the tab's view into the slot, taking the old view's
 * position and layout params. onResume, onPause and onBackPressed go only to the active tab's
 * content, while onDestroy goes to every tab. A TabView built with a parent counts as a sub-tab
 * and writes its history through the sub-tab store.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class TabView {
    /**
     * Buttons in the order they were added; a button's position here is the index that save
     * records.
     */
    private List<TabViewButton> tabViewButtons = new ArrayList<TabViewButton>();
    private TabViewButton activeButton = null;
    private Activity activity = null;
    /**
     * The view now filling the tab slot; it must have a parent ViewGroup, because inflateView and
     * setContent both read content.getParent().
     */
    private View content = null;
    private TabView parentTab = null;
    /**
     * Set only by the parent-taking constructor; it decides whether save writes to the sub-tab
     * history or the main history.
     */
    private boolean isSubTab = false;
    private boolean saveHistory = true;

    public TabView(Activity activity, View content) {
        this.activity = activity;
        this.content = content;
    }

    public TabView(Activity activity, View content, TabView parentTab) {
        this.activity = activity;
        this.content = content;
        this.parentTab = parentTab;
        isSubTab = true;
    }

    public void setSaveHistory(boolean status) {
        saveHistory = status;
    }

    private void save(boolean isSubTab) {
        // With no active button, indexOf(null) gives -1 and nothing is saved.
        int index = tabViewButtons.indexOf(activeButton);
        if (index >= 0) {
            if (isSubTab) {
                TabHistoryManager.saveSubTab(index, activeButton.getContent().getSwappedTo());
            } else {
                TabHistoryManager.save(index, activeButton.getContent().getSwappedTo());
            }
        }
    }

    public void onResume() {
        for (TabViewButton tab : tabViewButtons) {
            if (tab.isActive()) {
                tab.getContent().onResume();
            }
        }
    }

    public void onPause() {
        for (TabViewButton tab : tabViewButtons) {
            if (tab.isActive()) {
                tab.getContent().onPause();
            }
        }
    }

    public void onDestroy() {
        // History is written only when Core reports no bound service and setSaveHistory(false) has
        // not turned saving off.
        if (!Core.getInstance().isServiceBound() && saveHistory) {
            save(isSubTab);
        }
        // Every tab's content is destroyed, not just the active one.
        for (TabViewButton tab : tabViewButtons) {
            tab.getContent().onDestroy();
        }
    }

    public boolean onBackPressed() {
        for (TabViewButton tab : tabViewButtons) {
            // The first active tab's content decides the result.
            if (tab.isActive()) return tab.getContent().onBackPressed();
        }
        // With no active tab, true is returned.
        return true;
    }

    public void setActiveButton(TabViewButton button) {
        // The previous button is deactivated, which pauses its content, before the new button is
        // stored; TabViewButton calls this before it marks itself active.
        if (activeButton != null) activeButton.deactivate();
        activeButton = button;
    }

    public TabViewButton getButton(int index) {
        // Any index at or past the size gives null: with 3 buttons, getButton(3) returns null.
        return (tabViewButtons != null && tabViewButtons.size() > index) ? tabViewButtons.get(index) : null;
    }

    public BaseTabView getActiveView() {
        return activeButton.getContent();
    }

    public Activity getActivity() {
        return activity;
    }

    public TabView getParent() {
        return parentTab;
    }

    public View inflateView(int id) {
        // Passing the slot's parent with attachToRoot false resolves the layout params against
        // that ViewGroup without adding the view yet; setContent does the adding.
        LayoutInflater inflater = (LayoutInflater)myMMXtcApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup) content.getParent();
        return inflater.inflate(id, parent, false);
    }

    public void setContent(View newContent) {
        ViewGroup currentParent = (ViewGroup)newContent.getParent();
        // A view that still has a parent can't be added elsewhere, because addView throws
        // IllegalStateException, so it is detached first.
        if (currentParent != null) currentParent.removeView(newContent);
        ViewGroup parent = (ViewGroup)content.getParent();
        int index = parent.indexOfChild(content);
        parent.removeView(content);
        // The new view goes in at the old view's index with its layout params, so the slot stays
        // in place: if content was child 2, newContent becomes child 2.
        parent.addView(newContent, index, content.getLayoutParams());
        content = newContent;
    }

    public void addTabViewButton(int id, BaseTabView tabContent, boolean active) {
        // The content is linked to this TabView before the button wraps it.
        tabContent.setTab(this);
        View viewButton = activity.findViewById(id);
        TabViewButton button = new TabViewButton(this, viewButton, tabContent);

        // An active tab is shown right away, through the same path as a click, before it is
        // appended to the list.
        if (active) button.onClickEvent();
        tabViewButtons.add(button);
    }
}
