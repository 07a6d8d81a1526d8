package com.obvelin.jira.plugins;

/**
 * Thrown when a filter part (assignees, issue types, components, resolutions, status) cannot match
 * any issue, so the whole query is dropped.
 */
public class FilterException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FilterException(String part) {
		super(part);
	}
}
