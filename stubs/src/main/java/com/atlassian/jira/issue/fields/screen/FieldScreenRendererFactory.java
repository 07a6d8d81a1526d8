// Stand-in for Jira's FieldScreenRendererFactory.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;

public interface FieldScreenRendererFactory {
	FieldScreenRenderer getFieldScreenRenderer(User remoteUser, Issue issue, IssueOperation issueOperation,
			boolean onlyShownCustomFields);
}
