// Stand-in for Jira's BuildUtilsInfo.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
	int getApplicationBuildNumber();
}
