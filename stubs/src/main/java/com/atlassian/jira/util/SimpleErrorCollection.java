// Stand-in for Jira's SimpleErrorCollection.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.List;

public class SimpleErrorCollection implements ErrorCollection {
	private final List<String> messages = new ArrayList<String>();

	public void addErrorMessage(String message) {
		messages.add(message);
	}

	/**
	 * The reason is dropped; Jira's collection keeps it.
	 */
	public void addErrorMessage(String message, Reason reason) {
		messages.add(message);
	}

	public void addErrorCollection(ErrorCollection errors) {
		messages.addAll(((SimpleErrorCollection) errors).messages);
	}

	public boolean hasAnyErrors() {
		return !messages.isEmpty();
	}

	public String toString() {
		return "Errors: " + messages;
	}
}
