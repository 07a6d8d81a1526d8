package com.obvelin.jira.errors;

/**
 * Thrown for a null issue key or id. Unchecked, so the lookups need not declare it.
 */
public class LookupException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LookupException() {
		super();
	}
}
