// Stand-in for Jira's WorklogInputParametersImpl: the parameters of a new worklog.
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public class WorklogInputParametersImpl implements WorklogNewEstimateInputParameters, WorklogAdjustmentAmountInputParameters {
	private final Issue issue;
	private final String timeSpent;
	private final Date startDate;
	private final String comment;
	private final String newEstimate;
	private final String adjustmentAmount;

	private WorklogInputParametersImpl(Builder b) {
		issue = b.issue;
		timeSpent = b.timeSpent;
		startDate = b.startDate;
		comment = b.comment;
		newEstimate = b.newEstimate;
		adjustmentAmount = b.adjustmentAmount;
	}

	public static Builder issue(Issue issue) {
		return new Builder(issue);
	}

	public Issue getIssue() {
		return issue;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getComment() {
		return comment;
	}

	public String getNewEstimate() {
		return newEstimate;
	}

	public String getAdjustmentAmount() {
		return adjustmentAmount;
	}

	public static class Builder {
		private final Issue issue;
		private String timeSpent;
		private Date startDate;
		private String comment;
		private String newEstimate;
		private String adjustmentAmount;

		private Builder(Issue issue) {
			this.issue = issue;
		}

		public Builder timeSpent(String timeSpent) {
			this.timeSpent = timeSpent;
			return this;
		}

		public Builder startDate(Date startDate) {
			this.startDate = startDate;
			return this;
		}

		public Builder comment(String comment) {
			this.comment = comment;
			return this;
		}

		/**
		 * Ignores the group level, which Jira's builder keeps for the worklog's visibility.
		 */
		public Builder groupLevel(String groupLevel) {
			return this;
		}

		/**
		 * Ignores the role level id too, unlike Jira, which keeps it.
		 */
		public Builder roleLevelId(String roleLevelId) {
			return this;
		}

		public Builder newEstimate(String newEstimate) {
			this.newEstimate = newEstimate;
			return this;
		}

		public Builder adjustmentAmount(String adjustmentAmount) {
			this.adjustmentAmount = adjustmentAmount;
			return this;
		}

		public WorklogInputParameters build() {
			return new WorklogInputParametersImpl(this);
		}

		public WorklogNewEstimateInputParameters buildNewEstimate() {
			return new WorklogInputParametersImpl(this);
		}

		public WorklogAdjustmentAmountInputParameters buildAdjustmentAmount() {
			return new WorklogInputParametersImpl(this);
		}
	}
}
