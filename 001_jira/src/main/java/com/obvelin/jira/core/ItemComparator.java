package com.obvelin.jira.core;

import com.obvelin.jira.data.Issue2;
import java.util.Comparator;

/**
 * Comparator for issues by their field value, ignoring case.
 *
 */
public class ItemComparator implements Comparator<Issue2> {

	/**
	 * Null items and items without a field value sort first; equal values
	 * are ordered by {@code getField("")}.
	 */
	public int compare(Issue2 task1, Issue2 task2) {
		if (task1 == null && task2 == null)
			return 0;
		if (task1 == null || task1.getFieldValue(null) == null) {
			if (task1 != null && (task2 == null || task2.getFieldValue(null) == null))
				return task2 == null ? 1 : task1.getField("").compareTo(task2.getField(""));
			return -1;
		}
		if (task2 == null || task2.getFieldValue(null) == null)
			return 1;
		// Ties on the case-insensitive value fall back to getField(""), which must then be
		// non-null for task1.
		String description = task2.getFieldValue(null);
		int result = task1.getFieldValue(null).compareToIgnoreCase(description);
		if (result == 0)
			return task1.getField("").compareTo(task2.getField(""));
		return result;
	}
}
