// Stand-in for the agile add-on's RankService: ranks issues by the values of its Rank custom field.
package com.atlassian.greenhopper.api.rank;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import stubs.jira.FieldType;
import stubs.jira.Store;

/**
 * The rank order: the issues with a value of the field by that value, then the others as stored.
 * A change moves the issue in that order and writes every issue's rank afresh ("000001", "000002"
 * ...). The outcome is invalid, and nothing changes, when the field is no Rank field.
 */
public class RankService {
	public static final String RANK_TYPE = "com.pyxis.greenhopper.jira:gh-lexo-rank";

	public ServiceOutcome rankBefore(User user, long customFieldId, Issue issue, Issue rankBeforeIssue) {
		return rank(customFieldId, issue, rankBeforeIssue, 0);
	}

	public ServiceOutcome rankAfter(User user, long customFieldId, Issue issue, Issue rankAfterIssue) {
		return rank(customFieldId, issue, rankAfterIssue, 1);
	}

	public ServiceOutcome rankLast(User user, long customFieldId, Issue issue) {
		return rank(customFieldId, issue, null, 1);
	}

	/** Puts the issue at the anchor (offset 0) or just after it (1); without an anchor last. */
	private static ServiceOutcome rank(long customFieldId, Issue issue, Issue anchor, int offset) {
		final CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(customFieldId);
		if (field == null || !RANK_TYPE.equals(((FieldType) field.getCustomFieldType()).getKey())) {
			return new ServiceOutcome(false);
		}
		List<Issue> order = new ArrayList<Issue>();
		for (Long id : Store.get().issueIds()) {
			if (!id.equals(issue.getId())) {
				order.add(ComponentAccessor.getIssueManager().getIssueObject(id));
			}
		}
		Collections.sort(order, new Comparator<Issue>() {
			public int compare(Issue a, Issue b) {
				String ra = (String) a.getCustomFieldValue(field);
				String rb = (String) b.getCustomFieldValue(field);
				return ra == null ? (rb == null ? 0 : 1) : rb == null ? -1 : ra.compareTo(rb);
			}
		});
		int index = order.size();
		for (int i = 0; anchor != null && i < order.size(); i++) {
			if (order.get(i).getId().equals(anchor.getId())) {
				index = i + offset;
			}
		}
		order.add(index, ComponentAccessor.getIssueManager().getIssueObject(issue.getId()));
		for (int i = 0; i < order.size(); i++) {
			field.createValue(order.get(i), String.format("%06d", i + 1));
		}
		return new ServiceOutcome(true);
	}
}
