/*
 * Edits an issue as a given user in two steps: validating the input produces a result, and that
 * result is then passed on to perform the update.
 */
package com.obvelin.jira.issueupdate;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.obvelin.jira.model.UserContext;

public interface IssueUpdater {
	IssueService.UpdateValidationResult validateUpdate(UserContext userContext,Long issueId, IssueInputParametersImpl params);

	IssueService.IssueResult performUpdate(UserContext userContext,IssueService.UpdateValidationResult validationResult);
}
