/*
 * Supplies the match test for each item and receives the list of matches after each pass.
 */
package se.dalnetro.mymmxtc.base;

import java.util.List;

/**
 * Used by SearchField: decides whether an item matches the search text, and receives the matches.
 */
public interface SearchComparator<T> {
	public boolean matchesSearch(String search, T item);

	public void onSearchComplete(List<T> result);
}
