// Stand-in for Jira's ErrorCollection.
package com.atlassian.jira.util;

public interface ErrorCollection {
	boolean hasAnyErrors();

	void addErrorCollection(ErrorCollection errors);

	void addErrorMessage(String message);

	enum Reason {
		/**
		 * Only FORBIDDEN here; Jira's Reason also has NOT_FOUND, VALIDATION_FAILED and more.
		 */
		FORBIDDEN
	}
}
