// Stand-in for Jira's WorkflowTransitionUtil.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface WorkflowTransitionUtil {
	void setIssue(MutableIssue issue);

	void setAction(int actionId);

	void setParams(Map params);

	ErrorCollection progress();
}
