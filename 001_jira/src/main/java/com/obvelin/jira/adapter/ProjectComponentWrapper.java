/*
 * Wraps a Jira ProjectComponent as a Component. Name and id are read straight from the wrapped
 * component, and adapt hands the component itself back. getResolvedPercent asks the WrapperFactory
 * for two JQL issue counts within the component's project and divides them. Equality goes by the
 * wrapped component, hashing by its id.
 */
package com.obvelin.jira.adapter;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;

public class ProjectComponentWrapper implements Component {

	/**
	 * Used only by getResolvedPercent, to count the issues matching a query.
	 */
	private WrapperFactory task;
	private ProjectComponent component;

	public ProjectComponentWrapper(ProjectComponent component, WrapperFactory task) {
		this.component = component;
		this.task = task;
	}

	@Override
	public String getName() {
		return component.getName();
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public Long getId() {
		return component.getId();
	}

	@Override
	public Object adapt(@SuppressWarnings("rawtypes") Class cls) {
		return component;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ProjectComponentWrapper other = (ProjectComponentWrapper) obj;
		if (component == null) {
			if (other.component != null) {
				return false;
			}
		} else if (!component.equals(other.component)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the share of resolved issues as a whole percent from 0 to 100.
	 */
	@Override
	public int getResolvedPercent() {
		Issue2 issue = JiraHelper2.getCurrentUserHolder();

		JqlClauseBuilder jcb = JqlQueryBuilder.newClauseBuilder().project(component.getProjectId()).and()
				.component(getId());

		// all issues of the component
		Query query = jcb.buildQuery();

		try {
			long allCount = task.searchCount(query, issue);
			// Returns 0 when the component has no issues, before the division below could divide
			// by zero.
			if (allCount <= 0) {
				return 0;
			}
			// resolved issues
			Query query2 = jcb.and().resolution().isNotEmpty().buildQuery();

			// query2 comes from the same jcb with a non-empty resolution clause appended, so it
			// counts the resolved subset of the first query's issues.
			long completeCount = task.searchCount(query2, issue);
			// Integer division truncates, so 3 resolved out of 7 gives 300 / 7 = 42.
			return (int) (completeCount * 100 / allCount);
		} catch (Exception e) {
			// A failed search is printed and falls through to return 0, the same result as an
			// empty component.
			e.printStackTrace();
		}
		return 0;
	}

}
