// Stand-in for Jira's SortOrder.
package com.atlassian.query.order;

public enum SortOrder {
	ASC, DESC
}
