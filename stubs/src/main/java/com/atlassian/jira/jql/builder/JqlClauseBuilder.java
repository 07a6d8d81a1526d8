// Stand-in for Jira's JqlClauseBuilder.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

public interface JqlClauseBuilder {
	JqlClauseBuilder project(Long... projectIds);

	JqlClauseBuilder fixVersion(Long versionId);

	JqlClauseBuilder component(Long... componentIds);

	ConditionBuilder resolution();

	ConditionBuilder field(String jqlName);

	ConditionBuilder customField(Long id);

	JqlClauseBuilder addClause(Clause clause);

	JqlClauseBuilder and();

	JqlClauseBuilder defaultAnd();

	JqlQueryBuilder endWhere();

	Clause buildClause();

	Query buildQuery();
}
