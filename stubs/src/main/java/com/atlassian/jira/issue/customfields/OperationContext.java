// Stand-in for Jira's OperationContext.
package com.atlassian.jira.issue.customfields;

import java.util.Map;

public interface OperationContext {
	Map getFieldValuesHolder();
}
