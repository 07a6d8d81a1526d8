// Stand-in for Jira's DefaultIssueChangeHolder.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.List;

public class DefaultIssueChangeHolder implements IssueChangeHolder {
	private final List<ChangeItemBean> changeItems = new ArrayList<ChangeItemBean>();

	public void addChangeItem(ChangeItemBean changeItemBean) {
		changeItems.add(changeItemBean);
	}

	public List<ChangeItemBean> getChangeItems() {
		return changeItems;
	}

	/**
	 * Always false here; Jira's holder returns a flag set through setSubtasksUpdated.
	 */
	public boolean isSubtasksUpdated() {
		return false;
	}
}
