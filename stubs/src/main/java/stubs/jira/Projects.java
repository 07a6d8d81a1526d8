// The stand-in's projects, versions, components and constants, over the store.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.project.component.ProjectComponentService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/** Every project uses every issue type. Deleting a version takes it off the issues that name it. */
public class Projects implements ProjectManager, VersionManager, VersionService, ProjectComponentManager,
		ProjectComponentService, ConstantsManager, IssueTypeSchemeManager {
	private static final int PROJECT_ADMIN = 23;

	private final Store store;

	Projects(Store store) {
		this.store = store;
	}

	public Project getProjectObj(Long id) {
		return id == null ? null : store.projects.get(id);
	}

	public Project getProjectObjByKey(String key) {
		for (ProjectImpl project : store.projects.values()) {
			if (project.getKey().equalsIgnoreCase(key)) {
				return project;
			}
		}
		return null;
	}

	public List<Project> getProjectObjects() {
		return new ArrayList<Project>(store.projects.values());
	}

	/** Like Jira, counts the project's issue counter up and returns the new value. */
	public long getNextId(Project project) {
		return ++((ProjectImpl) project).counter;
	}

	/**
	 * scheduleAfterVersion is ignored, and the version starts unreleased and unarchived with no
	 * start date; Jira places the new version after the given one in the project's order.
	 */
	public Version createVersion(String name, Date releaseDate, String description, Long projectId,
			Long scheduleAfterVersion) {
		if (store.projects.get(projectId) == null) {
			throw new IllegalArgumentException("No project with id " + projectId);
		}
		return store.addVersion(projectId, name, description, null, releaseDate, false, false);
	}

	public Version getVersion(Long id) {
		return id == null ? null : store.versions.get(id);
	}

	public List<Version> getVersions(Long projectId) {
		List<Version> result = new ArrayList<Version>();
		for (VersionImpl version : store.versions.values()) {
			if (version.projectId.equals(projectId)) {
				result.add(version);
			}
		}
		return result;
	}

	public Collection<Version> getVersionsArchived(Project project) {
		List<Version> result = new ArrayList<Version>();
		for (Version version : getVersions(project.getId())) {
			if (version.isArchived()) {
				result.add(version);
			}
		}
		return result;
	}

	public Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived) {
		return versionsReleased(projectId, true, includeArchived);
	}

	public Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived) {
		return versionsReleased(projectId, false, includeArchived);
	}

	private Collection<Version> versionsReleased(Long projectId, boolean released, boolean includeArchived) {
		List<Version> result = new ArrayList<Version>();
		for (Version version : getVersions(projectId)) {
			if (version.isReleased() == released && (includeArchived || !version.isArchived())) {
				result.add(version);
			}
		}
		return result;
	}

	/**
	 * Returns null when the version is missing or the user lacks project admin, and ignores both
	 * VersionActions; Jira instead returns a result that is not valid, carrying its errors, and
	 * applies the actions on delete.
	 */
	public ValidationResult validateDelete(JiraServiceContext context, Long versionId, VersionAction affectsAction,
			VersionAction fixAction) {
		final Version version = getVersion(versionId);
		if (version == null || !ComponentAccessor.getPermissionManager().hasPermission(PROJECT_ADMIN,
				version.getProjectObject(), context.getLoggedInUser())) {
			return null;
		}
		return new ValidationResult() {
			public Version getVersionToDelete() {
				return version;
			}
		};
	}

	/**
	 * Whatever actions were validated, the version id is simply dropped from every issue's
	 * versionIds; Jira removes or swaps the affects and fix versions as the VersionActions say.
	 */
	public void delete(JiraServiceContext context, ValidationResult result) {
		if (result == null) {
			throw new IllegalArgumentException("The version cannot be deleted");
		}
		Version version = result.getVersionToDelete();
		store.versions.remove(version.getId());
		for (IssueImpl issue : store.issues.values()) {
			issue.versionIds.remove(version.getId());
		}
	}

	/**
	 * assigneeType is ignored, so the component keeps no default assignee type, which Jira stores.
	 */
	public ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) {
		if (store.projects.get(projectId) == null) {
			throw new IllegalArgumentException("No project with id " + projectId);
		}
		for (ProjectComponent component : findAllForProject(null, projectId)) {
			if (component.getName().equalsIgnoreCase(name)) {
				throw new IllegalArgumentException("A component with the name " + name + " already exists in this project.");
			}
		}
		return store.addComponent(projectId, name, description, lead);
	}

	/**
	 * An unknown id throws IllegalArgumentException here, where Jira's manager throws the checked
	 * EntityNotFoundException.
	 */
	public ProjectComponent find(Long id) {
		ProjectComponent component = store.components.get(id);
		if (component == null) {
			throw new IllegalArgumentException("No component with id " + id);
		}
		return component;
	}

	public Collection<ProjectComponent> findAllForProject(ErrorCollection errorCollection, Long projectId) {
		List<ProjectComponent> result = new ArrayList<ProjectComponent>();
		for (ComponentImpl component : store.components.values()) {
			if (component.projectId.equals(projectId)) {
				result.add(component);
			}
		}
		return result;
	}

	public Collection<Priority> getPriorityObjects() {
		return new ArrayList<Priority>(store.priorities.values());
	}

	public Collection<Resolution> getResolutionObjects() {
		return new ArrayList<Resolution>(store.resolutions.values());
	}

	public Collection<Status> getStatusObjects() {
		return new ArrayList<Status>(store.statuses.values());
	}

	public Collection<IssueType> getIssueTypesForProject(Project project) {
		return new ArrayList<IssueType>(store.issueTypes.values());
	}

	public Collection<IssueType> getNonSubTaskIssueTypesForProject(Project project) {
		return issueTypes(false);
	}

	public Collection<IssueType> getSubTaskIssueTypesForProject(Project project) {
		return issueTypes(true);
	}

	private Collection<IssueType> issueTypes(boolean subTask) {
		List<IssueType> result = new ArrayList<IssueType>();
		for (Constant type : store.issueTypes.values()) {
			if (type.isSubTask() == subTask) {
				result.add(type);
			}
		}
		return result;
	}

	public static class ProjectImpl implements Project {
		private final Long id;
		private final String key;
		private final String name;
		private final String leadName;
		private final Avatar avatar;
		long counter;

		ProjectImpl(Long id, String key, String name, String leadName, final Long avatarId, final String avatarFile) {
			this.id = id;
			this.key = key;
			this.name = name;
			this.leadName = leadName;
			this.avatar = new Avatar() {
				public Long getId() {
					return avatarId;
				}

				public String getFileName() {
					return avatarFile;
				}
			};
		}

		public Long getId() {
			return id;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public User getLead() {
			return Store.get().user(leadName);
		}

		public String getLeadUserName() {
			return leadName;
		}

		public Avatar getAvatar() {
			return avatar;
		}

		public Collection<ProjectComponent> getProjectComponents() {
			return Store.get().component(ProjectComponentService.class).findAllForProject(null, id);
		}

		public Collection<Version> getVersions() {
			return Store.get().component(VersionManager.class).getVersions(id);
		}

		public String toString() {
			return key;
		}
	}

	public static class VersionImpl implements Version {
		private final Long id;
		final Long projectId;
		private final String name;
		private final String description;
		private final Date startDate;
		private final Date releaseDate;
		private final boolean released;
		private final boolean archived;

		VersionImpl(Long id, Long projectId, String name, String description, Date startDate, Date releaseDate,
				boolean released, boolean archived) {
			this.id = id;
			this.projectId = projectId;
			this.name = name;
			this.description = description;
			this.startDate = startDate;
			this.releaseDate = releaseDate;
			this.released = released;
			this.archived = archived;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public Project getProjectObject() {
			return Store.get().projects.get(projectId);
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getReleaseDate() {
			return releaseDate;
		}

		public boolean isReleased() {
			return released;
		}

		public boolean isArchived() {
			return archived;
		}

		public String toString() {
			return name;
		}
	}

	public static class ComponentImpl implements ProjectComponent {
		private final Long id;
		final Long projectId;
		private final String name;
		private final String description;
		private final String lead;

		ComponentImpl(Long id, Long projectId, String name, String description, String lead) {
			this.id = id;
			this.projectId = projectId;
			this.name = name;
			this.description = description;
			this.lead = lead;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public Long getProjectId() {
			return projectId;
		}

		public GenericValue getGenericValue() {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", id);
			fields.put("project", projectId);
			fields.put("name", name);
			fields.put("description", description);
			fields.put("lead", lead);
			return new GenericValue("Component", fields);
		}

		public String toString() {
			return name;
		}
	}
}
