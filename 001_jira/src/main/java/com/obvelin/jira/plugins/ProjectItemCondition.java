/*
 * Base for project-tab menu conditions. shouldDisplay(Map) reads the Jira project from the web
 * context, wraps it and keeps it for the length of the call. super.shouldDisplay(context) then
 * leads through the user check to shouldDisplay(Issue2), which asks the static rules whether the
 * subclass's module may show for that project. Those rules compare the project-centric navigation
 * state with what the caller expects and honour a forced-license setting. They then require both
 * the project and the current user to pass the settings' checks.
 */
package com.obvelin.jira.plugins;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.adapter.WrapperFactory;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.module.ModuleBase;

import java.util.Map;

public abstract class ProjectItemCondition extends AbstractMenuCondition{
	/**
	 * Holds the last project wrapped by any call and is shared by all threads. It is used only
	 * when no per-thread project is set, such as on a direct call to shouldDisplay(User,
	 * JiraHelper).
	 */
	protected com.obvelin.jira.data.Project2 taskType;
	private final ThreadLocal<Project2> currentType = new ThreadLocal<Project2>();
	
	@Override
	public boolean shouldDisplay(Map context) {
		Project project = (Project) context.get("project");
		// The project is held per thread for the duration of this call, so shouldDisplay(Issue2)
		// uses the project of the current request.
		Project2 wrapped = WrapperFactory.getInstance().wrapProject(project);
		taskType = wrapped;
		currentType.set(wrapped);
		try {
			return super.shouldDisplay(context);
		} finally {
			// Removed even when the check throws, so a reused thread never sees a stale project.
			currentType.remove();
		}
	}
	
	@Override
	public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
	    return super.shouldDisplay(user, jiraHelper);
	}
	
	@Override
	public boolean shouldDisplay(com.obvelin.jira.data.Issue2 user2) {
		ModuleBase itemCondition = getMenuItem();
		Project2 type = currentType.get();
		return canDisplay(itemCondition, type != null ? type : taskType);
	}

	abstract ModuleBase getMenuItem();

	public static boolean canDisplayInProjectTab(ModuleBase itemCondition, Project2 type) {
		return canDisplayWith(itemCondition, type, false);
	}

	public static boolean canDisplay(ModuleBase itemCondition, Project2 type) {
		return canDisplayWith(itemCondition, type, true);
	}	

	// expectToBeEnabled: whether project-centric navigation must be on for the item to show
	private static boolean canDisplayWith(ModuleBase itemCondition, Project2 type, boolean expectToBeEnabled) {
		// Needs a current user holder; its User view becomes an ApplicationUser for the feature
		// check.
		ApplicationUser currentUser = ApplicationUsers.from((User) JiraHelper2.getCurrentUserHolder().adapt(User.class));
		FeatureManager featureManager = (FeatureManager) ComponentAccessor.getComponent(FeatureManager.class);
		boolean projectCentricNavigation;
		// From this build number on, navigation counts as on unless its Disabled flag is enabled
		// for the user. Before it, navigation counts as on only when its enabling flag is.
		if (JiraHelper2.getBuildNumber() >= 60400) {
			projectCentricNavigation = !featureManager.isEnabledForUser(currentUser, "com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
		} else {
			projectCentricNavigation = featureManager.isEnabledForUser(currentUser, "com.atlassian.jira.projects.ProjectCentricNavigation");
		}
		// The item shows only when the navigation state equals expectToBeEnabled: canDisplay needs
		// it on, and canDisplayInProjectTab needs it off.
		if ((!projectCentricNavigation && expectToBeEnabled) || (projectCentricNavigation && !expectToBeEnabled)) {
			return false;
		}

		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		LicenseManager2 sessionHelper = itemCondition.getSessionView();
		// When the forced setting is present but false and the module has no license, the item is
		// hidden.
		if (config.isForcedSet() && !config.isForced() && sessionHelper.getLicense() == null) {
			return false;
		}
		boolean enabled = itemCondition.isEnabled();
		// Both checks receive the module's enabled flag, and both must pass.
		return config.hasProjectFor(type, enabled) && config.hasHolidayFor(JiraHelper2.getCurrentUserHolder(), enabled);
	}
}
