/*
 * Declares a two-step issue edit: validateUpdate checks and prepares the changes for an issue id,
 * and performUpdate applies a validation result on behalf of the given Issue2.
 */
package com.obvelin.jira.issueupdate;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.obvelin.jira.data.Issue2;

public interface IssueUpdater {
    public IssueService.UpdateValidationResult validateUpdate(Issue2 project, Long issueId, IssueInputParametersImpl issueInputParameters);

    public IssueService.IssueResult performUpdate(Issue2 project, IssueService.UpdateValidationResult updateValidationResult);
}
