/*
 * Unchecked exception for a missing issue; the single-key constructor wraps the key in a fixed
 * message, while the two-argument form uses the key itself as the message.
 */
package com.obvelin.jira.issues;

public class IssueNotFoundException extends RuntimeException {
	private static final long	serialVersionUID	= -5603817079117505535L;

	public IssueNotFoundException() {
	}

	public IssueNotFoundException(String key) {
		super("Issue (" + key + ") is not found.");
	}

	public IssueNotFoundException(Throwable t) {
		super(t);
	}

	public IssueNotFoundException(String key, Throwable t) {
		super(key, t);
	}

}
