// Stand-in for Jira's JiraUtils: builds a component class with its no-argument constructor.
package com.atlassian.jira.util;

public class JiraUtils {
	public static <T> T loadComponent(Class<T> componentClass) {
		try {
			return componentClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
