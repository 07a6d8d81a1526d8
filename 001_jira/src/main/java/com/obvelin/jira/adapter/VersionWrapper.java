/*
 * Adapts a JIRA project version to the Task2 interface, passing reads through to the wrapped
 * Version and wrapping its project through the shared WrapperFactory on first request. It maps
 * version flags onto schedule terms and computes a resolved-issue percentage from two JQL counts
 * run through the factory. It deletes the version through JIRA's VersionService as a given user.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.query.Query;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Task2;

import java.util.Date;

/**
 * Adapt JIRA Version to Schedule.
 * 
 */
public class VersionWrapper implements Task2 {
	private WrapperFactory factory;
	private Version version;
	private Project2 project;

	public VersionWrapper(Version version, WrapperFactory factory) {
		this.version = version;
		this.factory = factory;
	}

	public Long getId() {
		return version.getId();
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public String getName() {
		return version.getName();
	}

	public Project2 getParent() {
		// The project wrapper is made once and reused for the life of this wrapper.
		if (project == null) {
			project = factory.wrapProject(version.getProjectObject());
		}
		return project;
	}

	/**
	 * The version's description serves as its type.
	 */
	public String getType() {
		return version.getDescription();
	}

	/**
	 * The version's start date, or null if it cannot be read.
	 */
	public Date getStartDate() {
		// Any Throwable, not only exceptions, is swallowed and reported as a null start date.
		try {
			return version.getStartDate();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * The version's release date.
	 */
	public Date getReleaseDate() {
		return version.getReleaseDate();
	}

	public Object adapt(Class clz) {
		return version;
	}

	/**
	 * Released versions are reported as milestones and archived ones as summaries.
	 */
	public boolean isMilestone() {
		return version.isReleased();
	}

	public boolean isSummary() {
		return version.isArchived();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VersionWrapper other = (VersionWrapper) obj;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	/**
	 * 0~100. The percentage of resolved issues in this version; 0 if there are none or the search fails.
	 * @param holder  If it is null, the value is based on the LoggedInUser.
	 */
	public int getResolvedPercent(Issue2 holder) {
		if (holder == null) {
			holder = JiraHelper2.getCurrentUserHolder();
		}
		// Both counts share one clause builder: the first query covers all issues with this fix
		// version in its project, and the second extends the same builder with a non-empty
		// resolution.
		JqlClauseBuilder jcb = JqlQueryBuilder.newClauseBuilder().project(getParent().getId()).and().fixVersion(version.getId());
		Query query = jcb.buildQuery();
		try {
			long all = factory.searchCount(query, holder);
			if (all <= 0) {
				return 0;
			}
			Query queryResolved = jcb.and().resolution().isNotEmpty().buildQuery();
			long resolved = factory.searchCount(queryResolved, holder);
			// Integer arithmetic truncates: 7 resolved of 20 gives 35, and 1 of 3 gives 33.
			return (int) (resolved * 100 / all);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void delete(Issue2 userHolder) {
		User user = (User) userHolder.adapt(User.class);
		final JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
		final VersionService versionService = (VersionService) ComponentAccessor.getComponentOfType(VersionService.class);
		// Validation passes VersionService.REMOVE for both reference-handling arguments, and its
		// result goes straight to delete.
		VersionService.ValidationResult result = versionService.validateDelete(jiraServiceContext, version.getId(), VersionService.REMOVE,
				VersionService.REMOVE);
		versionService.delete(jiraServiceContext, result);
	}
}
