/*
 * Maps each value of one chosen field to the set of project ids of the issues that carry it.
 * Values arrive for an issue and are buffered until endIssue, which files them under that issue's
 * projid and then clears the buffer. So for each issue, its values must be fed before its endIssue
 * call.
 */
package com.obvelin.jira.issueupdate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProjectIssueCollector extends AbstractIssueFieldListener {
	private final String fieldName;
	private String projectId;
	private final Map<String, Set<String>> issuesByValue;
	private Set<String> pendingValues;

	public ProjectIssueCollector(String fieldName) {
		this.fieldName = fieldName;
		issuesByValue = new HashMap<String, Set<String>>();
		pendingValues = new HashSet<String>();
	}

	public Set<String> getFieldNames() {
		Set<String> set = new HashSet<String>();
		set.add(fieldName);
		set.add("projid");
		return set;
	}

	public void addFieldValue(Long issueId, String issueKey, String fieldId,
			String value) {
		if (value == null)
			return;
		// If the tracked field is projid itself, its values only set projectId, and the map stays
		// empty.
		if (fieldId.equals("projid")) {
			projectId = value;
		} else
			pendingValues.add(value);
	}

	@Override
	public void endIssue(Long issueId, String issueKey) {
		if (projectId == null)
			return;
		for (String value : pendingValues) {
			Set<String> set = issuesByValue.get(value);
			if (set == null) {
				set = new HashSet<String>();
				issuesByValue.put(value, set);
			}
			set.add(projectId);
		}
		projectId = null;
		pendingValues.clear();
	}

	public Map<String, Set<String>> getIssuesByValue() {
		return issuesByValue;
	}

}
