// Stand-in for Jira's IssueNotFoundException.
package com.atlassian.jira.exception;

public class IssueNotFoundException extends RuntimeException {
	public IssueNotFoundException(String message) {
		super(message);
	}
}
