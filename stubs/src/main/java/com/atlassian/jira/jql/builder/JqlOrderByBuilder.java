// Stand-in for Jira's JqlOrderByBuilder.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;

public interface JqlOrderByBuilder {
	JqlOrderByBuilder issueKey(SortOrder order);

	JqlOrderByBuilder clear();

	JqlQueryBuilder endOrderBy();

	Query buildQuery();
}
