/*
 * Presents a JIRA Project as a Project2, turning its lead, versions and components into the
 * program's wrapper types through the WrapperFactory passed in. The lead, the version list and the
 * component list are built on first request and kept for the adapter's lifetime. Version-state
 * lists, issue types, service-loaded components and permission checks instead go to JIRA managers
 * fetched from ComponentAccessor on every call. Resolution progress comes from two JQL counts run
 * through the factory. Equality follows the wrapped project, and the hash follows its id.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentComparator;
import com.atlassian.jira.bc.project.component.ProjectComponentService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.query.Query;
import com.obvelin.jira.core.ItemComparator;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Task2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProjectAdapter implements Project2 {

    private WrapperFactory mapper;
    private Project project;

    /**
     * These caches are filled lazily by getLead, getTasks and getComponents and are never reset,
     * so changes to the project after the first call are not seen by this instance.
     */
    private Issue2 lead;
    private Collection<Task2> versions;
    private Collection<Component> components;

    public ProjectAdapter(Project project, WrapperFactory mapper) {
        this.project = project;
        this.mapper = mapper;
    }

    public String getKey() {
        return project.getKey();
    }

    public Long getId() {
        return project.getId();
    }

    public String getLeadUserName() {
        return project.getLeadUserName();
    }

    public int hashCode() {
        return getId().hashCode();
    }

    public String getName() {
        return project.getName();
    }

    public Object adapt(Class c) {
        return project;
    }

    public Issue2 getLead() {
        if (lead == null) {
            lead = mapper.wrapUser(project.getLead());
        }
        return lead;
    }

    public String getAvatarFileName() {
        return project.getAvatar().getFileName();
    }

    public Long getAvatarId() {
        return project.getAvatar().getId();
    }

	/**
	 * Versions are wrapped in the project's order with null entries dropped, so the cached list
	 * can be shorter than project.getVersions().
	 */
	@SuppressWarnings("unchecked")
	public Collection<Task2> getTasks() {
        if (versions == null) {
            Collection<Version> projectVersions = project.getVersions();
            versions = new ArrayList<Task2>(projectVersions.size());
            for (Version v : projectVersions) {
                if (v == null) {
                    continue;
                }
                versions.add(mapper.wrapVersion(v));
            }
        }
        return versions;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ProjectAdapter other = (ProjectAdapter) obj;
        if (project == null) {
            if (other.project != null)
                return false;
        } else if (!project.equals(other.project))
            return false;
        return true;
    }

    @SuppressWarnings("unchecked")
	public Collection<Component> getComponents() {
        if (components == null) {
            components = mapper.wrapComponents(project.getProjectComponents());
        }
        return components;
    }

    /**
     * Returns the share of the project's issues that have a resolution, as a whole percentage,
     * counting only what the filter may see; a null filter means the current user's holder. For
     * example, 30 resolved out of 40 gives 30*100/40 = 75, and 1 out of 3 truncates to 33.
     */
    public int getResolvedPercent(Issue2 filter) {
        if (filter == null) {
            filter = JiraHelper2.getCurrentUserHolder();
        }
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder().project(project.getId());
        Query query = clauseBuilder.buildQuery();
        try {
            long total = mapper.searchCount(query, filter);
            // When no issues are visible it returns 0 before the second search, which also avoids
            // dividing by zero.
            if (total <= 0) {
                return 0;
            }
            // The same builder is extended here, so this query is the project clause AND
            // resolution is not empty.
            Query query2 = clauseBuilder.and().resolution().isNotEmpty().buildQuery();
            long finished = mapper.searchCount(query2, filter);
			return (int) (finished * 100 / total);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Matches by exact, case-sensitive name against the live version list rather than the getTasks
     * cache. It returns null when nothing matches, and a null name throws NullPointerException.
     */
    public Task2 getTask(String name) {
		for (Version v : project.getVersions()) {
            if (name.equals(v.getName())) {
				return mapper.wrapVersion(v);
            }
        }
        return null;
    }

    /**
     * Unlike getTask, this searches the cached wrapped components, so it reflects the list as it
     * was at the first getComponents call.
     */
    public Component getComponent(String name) {
    	for (Component c : getComponents()) {
    		if (name.equals(c.getName())) {
				return c;
    		}
    	}
    	return null;
    }

	@SuppressWarnings("unchecked")
	public Collection<Component> getAllComponents() {
		// Not cached. Errors the service records go into a throwaway collection that is never
		// read, and the result is sorted with JIRA's component comparator before wrapping.
		ProjectComponentService service = (ProjectComponentService) ComponentAccessor
				.getComponentOfType(ProjectComponentService.class);

		List<ProjectComponent> rvalue = new ArrayList<ProjectComponent>(
				service.findAllForProject(new SimpleErrorCollection(), project
						.getId()));
		Collections.sort(rvalue, ProjectComponentComparator.INSTANCE);
		return mapper.wrapComponents(rvalue);
	}

	/**
	 * Return the users holding permission 17 in this project's scheme, sorted.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Collection<Issue2> getAssignableUsers() {
		PermissionSchemeManager manager = ComponentAccessor
				.getPermissionSchemeManager();
		Collection<User> rvalues = manager.getUsers(
				new Long(17L), project);
		// Sorting the wrapped users with ItemComparator makes the order independent of what the
		// scheme manager returns.
		List<Issue2> users = mapper.wrapUsers(rvalues);
		Collections.sort(users, new ItemComparator());
		return users;
	}

	/**
	 * Returns the ids of the issue types from the project's type scheme, in the scheme manager's
	 * order, without caching them.
	 */
	public List<String> getIssueTypeIds() {
		List<String> types = new ArrayList<String>();
		IssueTypeSchemeManager typeSchemeManager = (IssueTypeSchemeManager) ComponentAccessor
				.getComponentOfType(IssueTypeSchemeManager.class);
		for (IssueType issueType : typeSchemeManager
				.getIssueTypesForProject(project)) {
			types.add(issueType.getId());
		}
		return types;
	}

    public long getNextIssueNumber() {
    	return mapper.projectManager.getNextId(project);
    }

	/**
	 * A null result and an empty result from the scheme manager both count as having no sub-task
	 * types.
	 */
	public boolean hasSubTaskTypes() {
		Collection<IssueType> types = subTaskIssueTypes();
		return types != null && types.size() > 0;
	}

	public String getSubTaskTypesJson() {
		return JiraHelper2.toIssueTypesJson(subTaskIssueTypes());
	}

	/**
	 * Produces the same JSON form as getSubTaskTypesJson, but for the project's non-sub-task issue
	 * types.
	 */
	public String getNonSubTaskTypeNames() {
		return JiraHelper2.toIssueTypesJson(nonSubTaskIssueTypes());
	}

	/**
	 * The scheme manager is looked up on each call. These two helpers split the project's types
	 * into sub-task and standard sets for the JSON and id methods.
	 */
	private Collection<IssueType> subTaskIssueTypes() {
		IssueTypeSchemeManager typeSchemeManager = (IssueTypeSchemeManager) ComponentAccessor
				.getComponentOfType(IssueTypeSchemeManager.class);
		return typeSchemeManager.getSubTaskIssueTypesForProject(project);
	}

	private Collection<IssueType> nonSubTaskIssueTypes() {
		IssueTypeSchemeManager typeSchemeManager = (IssueTypeSchemeManager) ComponentAccessor
				.getComponentOfType(IssueTypeSchemeManager.class);
		return typeSchemeManager.getNonSubTaskIssueTypesForProject(project);
	}

	public List<String> getStandardIssueTypeIds() {
		List<String> results = new ArrayList<String>();
		for (IssueType type : nonSubTaskIssueTypes()) {
			results.add(type.getId());
		}
		return results;
	}

	public List<String> getSubTaskIssueTypeIds() {
		List<String> results = new ArrayList<String>();
		for (IssueType type : subTaskIssueTypes()) {
			results.add(type.getId());
		}
		return results;
	}

	/**
	 * Return the versions of the project that are not archived.
	 * 
	 * @return
	 */
	public Collection<Task2> getUnarchivedVersions() {
		Collection<Version> all = JiraHelper2.getVersionManager().getVersions(project.getId());
		// The manager's collection is filtered in place through the iterator, which lets entries
		// be dropped mid-loop without a ConcurrentModificationException.
		for (Iterator<Version> iterator = all.iterator(); iterator.hasNext();) {
			Version version = iterator.next();
			if (version.isArchived()) {
				iterator.remove();
			}
		}
		return toVersionInfos(all);
	}

	/**
	 * The released, unreleased and archived lists come straight from the version manager in its
	 * order and, unlike getTasks, are not cached.
	 */
	public Collection<Task2> getReleasedVersions() {
		Collection<Version> released = JiraHelper2.getVersionManager()
				.getVersionsReleased(project.getId(), false);
		return toVersionInfos(released);
	}

	public Collection<Task2> getUnreleasedVersions() {
		Collection<Version> unreleased = JiraHelper2.getVersionManager()
				.getVersionsUnreleased(project.getId(), false);
		return toVersionInfos(unreleased);
	}

	public Collection<Task2> getArchivedVersions() {
		Collection<Version> archived = JiraHelper2.getVersionManager()
				.getVersionsArchived(project);
		return toVersionInfos(archived);
	}

	/**
	 * Because this method is static, it wraps through the shared WrapperFactory instance instead
	 * of this adapter's mapper; null versions are skipped as in getTasks.
	 */
	private static List<Task2> toVersionInfos(Collection<Version> versions) {
		List<Task2> results = new ArrayList<Task2>(versions.size());
		WrapperFactory factory = WrapperFactory.getInstance();
		for (Version version : versions) {
			if (version == null) {
				continue;
			}
			results.add(factory.wrapVersion(version));
		}
		return results;
	}

	/**
	 * Adapts the Issue2 to a User and asks the permission manager whether that user holds
	 * permission 10 on this project; canAssign does the same with 13. A wrapper whose adapt does
	 * not return a User fails the cast.
	 */
	public boolean canBrowse(Issue2 issue) {
		User user = (User) issue.adapt(User.class);
		return ComponentAccessor.getPermissionManager().hasPermission(10, project, user);
	}

	public boolean canAssign(Issue2 issue) {
		User user = (User) issue.adapt(User.class);
		return ComponentAccessor.getPermissionManager().hasPermission(13, project, user);
	}

}
