// Stand-in for Jira's OperationContextImpl.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.operation.IssueOperation;

import java.util.Map;

public class OperationContextImpl implements OperationContext {
	private final Map fieldValuesHolder;

	/**
	 * The issue operation is ignored here; Jira's class keeps it.
	 */
	public OperationContextImpl(IssueOperation issueOperation, Map fieldValuesHolder) {
		this.fieldValuesHolder = fieldValuesHolder;
	}

	public Map getFieldValuesHolder() {
		return fieldValuesHolder;
	}
}
