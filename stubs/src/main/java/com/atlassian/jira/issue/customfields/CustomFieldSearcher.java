// Stand-in for Jira's CustomFieldSearcher.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldSearcher {
}
