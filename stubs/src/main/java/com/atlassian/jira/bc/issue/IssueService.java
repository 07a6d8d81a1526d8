// Stand-in for Jira's IssueService.
package com.atlassian.jira.bc.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface IssueService {
	IssueResult update(User user, UpdateValidationResult updateValidationResult);

	class IssueResult {
		private final MutableIssue issue;
		private final ErrorCollection errors;

		public IssueResult(MutableIssue issue, ErrorCollection errors) {
			this.issue = issue;
			this.errors = errors;
		}

		public MutableIssue getIssue() {
			return issue;
		}

		public boolean isValid() {
			return !errors.hasAnyErrors();
		}

		public ErrorCollection getErrorCollection() {
			return errors;
		}
	}

	class UpdateValidationResult extends IssueResult {
		/**
		 * Drops fieldValuesHolder, which Jira's UpdateValidationResult keeps and returns from
		 * getFieldValuesHolder.
		 */
		public UpdateValidationResult(MutableIssue issue, ErrorCollection errors, Map<String, Object> fieldValuesHolder) {
			super(issue, errors);
		}
	}
}
