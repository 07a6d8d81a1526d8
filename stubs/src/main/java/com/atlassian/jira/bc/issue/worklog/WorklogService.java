// Stand-in for Jira's WorklogService.
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.worklog.Worklog;

public interface WorklogService {
	WorklogResult validateCreate(JiraServiceContext context, WorklogInputParameters params);

	WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext context, WorklogNewEstimateInputParameters params);

	WorklogAdjustmentAmountResult validateCreateWithManuallyAdjustedEstimate(JiraServiceContext context,
			WorklogAdjustmentAmountInputParameters params);

	Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent);

	Worklog createAndRetainRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent);

	Worklog createWithNewRemainingEstimate(JiraServiceContext context, WorklogNewEstimateResult result, boolean dispatchEvent);

	Worklog createWithManuallyAdjustedEstimate(JiraServiceContext context, WorklogAdjustmentAmountResult result,
			boolean dispatchEvent);
}
