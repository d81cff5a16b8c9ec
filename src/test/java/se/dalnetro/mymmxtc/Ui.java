/*
 * Acts as a user would on the current screen. It clicks only views that are shown and enabled,
 * reads list rows as the texts a user sees, and reads or presses the alert dialog on screen.
 * click, rows, row and press call Host.run before or after acting, so the views reflect the work
 * queued by the previous step. texts walks a view tree depth first and feeds both rows and row.
 */
package se.dalnetro.mymmxtc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import se.dalnetro.mymmxtc.host.Host;

/** What a user sees and touches: the rows of a list, their texts, the buttons of a dialog. */
final class Ui {
	private Ui() {
	}

	/** Clicks a view as a finger does: only one that shows and is enabled. */
	static void click(View view) {
		// Running first lets a view made visible by queued work count as shown.
		Host.run();
		if (!view.isShown() || !view.isEnabled()) {
			throw new AssertionError("cannot click " + view + ": shown " + view.isShown() + ", enabled " + view.isEnabled());
		}
		view.performClick();
		Host.run();
	}

	/** The shown rows of a list, each as the texts of its shown TextViews joined by " | ". */
	static List<String> rows(ListView list) {
		Host.run();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
		}
		return rows;
	}

	/** The shown row of a list whose texts contain text. */
	static View row(ListView list, String text) {
		Host.run();
		for (int i = 0; i < list.getChildCount(); i++) {
			// The first row whose joined text contains text as a substring wins, so searching for
			// 12 also matches a row reading 1234.
			if (String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	private static List<String> texts(View view, List<String> out) {
		// An invisible or gone view is skipped together with all its children. A TextView with
		// empty text adds nothing, so a row with a blank label yields fewer parts.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	/** The message of the alert dialog showing now (null when none shows). */
	static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null both when no dialog was ever shown and when the latest one has been
		// dismissed.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the alert dialog showing now. */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		Host.run();
	}
}
