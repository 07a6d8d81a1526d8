// Stand-in for Jira's JqlQueryBuilder: builds a Query of clauses and an order.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

import stubs.jira.Jql;

public class JqlQueryBuilder {
	private final JqlClauseBuilder where = new Jql.ClauseBuilder(this);
	private final Jql.OrderBuilder orderBy = new Jql.OrderBuilder(this);

	public static JqlQueryBuilder newBuilder() {
		return new JqlQueryBuilder();
	}

	public static JqlClauseBuilder newClauseBuilder() {
		return new Jql.ClauseBuilder(null);
	}

	public JqlClauseBuilder where() {
		return where;
	}

	public JqlOrderByBuilder orderBy() {
		return orderBy;
	}

	public Query buildQuery() {
		return new Jql.QueryImpl(where.buildClause(), orderBy.orders());
	}
}
