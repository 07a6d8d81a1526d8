/*
 * Supplies the plugin's admin web actions with shared page data: settings, licence status,
 * current-user checks, the plugin key, the server context path and escaped translations. Settings
 * come from the ServiceRegistry singleton. The licence manager is captured when the action is
 * built. The time-tracking settings are fetched on first use and then cached for the life of the
 * action instance. doSuccess sends users who fail its check to the dashboard.
 */
package com.obvelin.jira.actions;

import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

public abstract class BaseAction extends AbstractIssueSelectAction {
	private TimeTrackingSettings config;
	private LicenseManager2 settings = ServiceRegistry.getInstance().getHelper();
	private boolean disabled;

	/**
	 * Loads the settings from the registry on the first call and returns the same object on later
	 * calls of this action.
	 */
	protected TimeTrackingSettings getConfig() {
		if (config == null) {
			config = ServiceRegistry.getInstance().getConfig();
		}
		return config;
	}

	protected LicenseManager2 getSettings() {
		return settings;
	}

	public boolean isExpire() {
		return LicenseUtil.hasNoLicense(settings);
	}

	public String getState() {
		if (disabled) {
			return "disabled";
		}
		return "";
	}

	public String doSuccess() {
		// Only a logged-in user (the holder is not isSubtask) who is an administrator
		// (isCurrentUserActive) gets success. Everyone else is redirected to the dashboard.
		if (!JiraHelper2.getCurrentUserHolder().isSubtask() && JiraHelper2.isCurrentUserActive()) {
			return "success";
		}
		return getRedirect("/secure/Dashboard.jspa");
	}

	/**
	 * Maps null to the empty string so views can print the value without a null check.
	 */
	public static String trimNull(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	public boolean isAdmin() {
		return JiraHelper2.isCurrentUserActive();
	}

	public boolean isGHEnabled() {
		return DataStoreFacade.isEnabled();
	}

	public String getPluginId() {
		return PluginConstants.projectPluginKey;
	}

	public String getJiraServerUrl() {
		String baseUrl = JiraHelper2.getBaseUrl();
		int indexOf = baseUrl.indexOf("://");
		if (indexOf >= 0) {
			int index = baseUrl.indexOf("/", indexOf + 3);
			if (index >= 0) {
				return baseUrl.substring(index);
			}
			return "";
		}
		return baseUrl;
	}

	public String getI18nBundle() {
		return GanttJson.escapeJs(JiraHelper2.getGanttTranslations());
	}

}
