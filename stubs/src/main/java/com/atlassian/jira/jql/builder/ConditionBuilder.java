// Stand-in for Jira's ConditionBuilder: the operator and values of one clause.
package com.atlassian.jira.jql.builder;

public interface ConditionBuilder {
	JqlClauseBuilder eq(String value);

	JqlClauseBuilder eq(Long value);

	JqlClauseBuilder in(Long... values);

	JqlClauseBuilder isNotEmpty();
}
