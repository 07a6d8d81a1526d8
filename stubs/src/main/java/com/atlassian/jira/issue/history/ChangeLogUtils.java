// Stand-in for Jira's ChangeLogUtils: the change items between two stored states of an issue.
package com.atlassian.jira.issue.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.ofbiz.core.entity.GenericValue;

public class ChangeLogUtils {
	public static List<ChangeItemBean> generateChangeItems(GenericValue before, GenericValue after) {
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		Set<String> fields = new TreeSet<String>(after.getAllFields().keySet());
		if (before != null) {
			fields.addAll(before.getAllFields().keySet());
		}
		for (String field : fields) {
			String from = before == null ? null : before.getString(field);
			String to = after.getString(field);
			if (from == null ? to != null : !from.equals(to)) {
				// Here fromString and toString repeat the raw values, while Jira's ChangeLogUtils
				// gives display names, such as a status name.
				items.add(new ChangeItemBean("jira", field, from, from, to, to));
			}
		}
		return items;
	}
}
