// Stand-in for Jira's Function.
package com.atlassian.jira.util;

public interface Function<I, O> {
	O get(I input);
}
