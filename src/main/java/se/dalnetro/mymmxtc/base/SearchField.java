/*
 * Filters a list again after every change to an EditText's text, including a change made with
 * setText. Each pass builds a new result list from the current list and passes it to the
 * comparator, even when nothing matched.
 */
package se.dalnetro.mymmxtc.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a list as the user types: on each text change every item is checked with
 * matchesSearch, and the matching items are handed to onSearchComplete.
 */
public class SearchField<T> {
	private List<T> list;
	private SearchComparator<T> comparator;

	public SearchField(EditText editText, List<T> list, SearchComparator<T> comparator) {
		this.list = list;
		this.comparator = comparator;
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// This runs once per change, so typing "abc" one key at a time filters three
				// times.
				search(s.toString());
			}
		});
	}

	/**
	 * Does not filter again; the new list is used from the next text change on.
	 */
	public void setList(List<T> list) {
		this.list = list;
	}

	private void search(String text) {
		List<T> result = new ArrayList<T>();
		// Empty text is passed to matchesSearch too, so whether an empty search shows everything
		// is up to the comparator.
		for (T item : list) {
			if (comparator.matchesSearch(text, item))
				result.add(item);
		}
		// The result is a fresh list on every pass, so the receiver may keep it or change it.
		comparator.onSearchComplete(result);
	}
}
