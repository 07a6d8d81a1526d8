// Stand-in for Jira's ComponentAccessor: the host's components, all kept by the stand-in's store.
package com.atlassian.jira.component;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.PluginAccessor;

import stubs.jira.Store;

public class ComponentAccessor {
	public static <T> T getComponent(Class<T> componentClass) {
		return Store.get().component(componentClass);
	}

	public static <T> T getComponentOfType(Class<T> componentClass) {
		return Store.get().component(componentClass);
	}

	/**
	 * Unlike Jira, which looks this up among the OSGi services that plugins publish, this answers
	 * from the same Store as getComponent.
	 */
	public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
		return Store.get().component(componentClass);
	}

	public static ApplicationProperties getApplicationProperties() {
		return getComponent(ApplicationProperties.class);
	}

	public static ConstantsManager getConstantsManager() {
		return getComponent(ConstantsManager.class);
	}

	public static CustomFieldManager getCustomFieldManager() {
		return getComponent(CustomFieldManager.class);
	}

	public static FieldLayoutManager getFieldLayoutManager() {
		return getComponent(FieldLayoutManager.class);
	}

	public static FieldManager getFieldManager() {
		return getComponent(FieldManager.class);
	}

	public static FieldScreenManager getFieldScreenManager() {
		return getComponent(FieldScreenManager.class);
	}

	public static FieldScreenRendererFactory getFieldScreenRendererFactory() {
		return getComponent(FieldScreenRendererFactory.class);
	}

	public static GroupManager getGroupManager() {
		return getComponent(GroupManager.class);
	}

	public static IssueFactory getIssueFactory() {
		return getComponent(IssueFactory.class);
	}

	public static IssueIndexManager getIssueIndexManager() {
		return getComponent(IssueIndexManager.class);
	}

	public static IssueLinkManager getIssueLinkManager() {
		return getComponent(IssueLinkManager.class);
	}

	public static IssueManager getIssueManager() {
		return getComponent(IssueManager.class);
	}

	public static IssueService getIssueService() {
		return getComponent(IssueService.class);
	}

	public static JiraAuthenticationContext getJiraAuthenticationContext() {
		return getComponent(JiraAuthenticationContext.class);
	}

	public static PermissionManager getPermissionManager() {
		return getComponent(PermissionManager.class);
	}

	public static PermissionSchemeManager getPermissionSchemeManager() {
		return getComponent(PermissionSchemeManager.class);
	}

	public static PluginAccessor getPluginAccessor() {
		return getComponent(PluginAccessor.class);
	}

	public static ProjectManager getProjectManager() {
		return getComponent(ProjectManager.class);
	}

	public static SubTaskManager getSubTaskManager() {
		return getComponent(SubTaskManager.class);
	}

	public static UserPreferencesManager getUserPreferencesManager() {
		return getComponent(UserPreferencesManager.class);
	}

	public static UserUtil getUserUtil() {
		return getComponent(UserUtil.class);
	}

	public static VersionManager getVersionManager() {
		return getComponent(VersionManager.class);
	}

	public static WorkflowManager getWorkflowManager() {
		return getComponent(WorkflowManager.class);
	}

	public static WorkflowSchemeManager getWorkflowSchemeManager() {
		return getComponent(WorkflowSchemeManager.class);
	}

	public static WorklogManager getWorklogManager() {
		return getComponent(WorklogManager.class);
	}
}
