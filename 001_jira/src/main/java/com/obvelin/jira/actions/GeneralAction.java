/*
 * Exposes the global gantt settings to an admin page as simple getters. Most values come straight
 * from getConfig(). The license-sensitive values first ask LicenseUtil whether the instance is
 * unlicensed and pass that flag on. Project and user maps are flattened into JS-escaped JSON
 * object text. The *State getters return the literal "disabled" or an empty string, so a form
 * control can be switched off while the matching "all" option is on.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.core.DataStoreFacade;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralAction extends BaseAction {

	public boolean isGreenHopperEnabled() {
		return DataStoreFacade.isEnabled();
	}

	public boolean isGreenHopperIntegrated() {
		return getConfig().isSupportGreenHopper();
	}

	public boolean isAutoRefresh() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		return getConfig().hasWorkDays(unlicensed);
	}

	public String getRefreshInterval() {
		return getConfig().getRefreshInterval();
	}
	
	public List<String> getCustomDateFields() {
		return ServiceRegistry.getInstance().getSessionHelper().getDateTimeFieldNames();
	}

	public String getDateFormat() {
		return getConfig().getDateFormat();
	}

	public String getJiraSubTasksState() {
		// Expiry is checked before the sub-task setting, so an expired state disables the option
		// even when sub-tasks are enabled.
		if (isExpire()) {
			return "disabled";
		}
		if (!getConfig().isSubTasksEnabled()) {
			return "disabled";
		}
		return "";
	}

	public String getCustomStartField() {
		return trimNull(getConfig().getCustomStart());
	}

	public String getCustomEndField() {
		return trimNull(getConfig().getCustomEnd());
	}

	public List<String> getCustomSubIssueLinks() {
		List<String> list = JiraHelper2.getIssueLinkTypeNames();
		// Drops the four dependency link types from the names JiraHelper2 returns, so only the
		// other link types are offered as child links. A name that is not in the list is simply
		// not removed.
		list.remove("Finish-to-Start Dependency");
		list.remove("Finish-to-Finish Dependency");
		list.remove("Start-to-Start Dependency");
		list.remove("Start-to-Finish Dependency");
		return list;
	}

	public String getCustomSubLink() {
		return trimNull(getConfig().getCustomChildLink());
	}

	public boolean useCustomChildDirectLink() {
		return getConfig().isCustomDirectLink();
	}
	
	public boolean isScopeAssignable() {
		return getConfig().isScopeUsers();
	}

	public boolean enableAllProjects() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		return getConfig().isUnrestricted(unlicensed);
	}

	public String projectOptionState() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		// Uses the same condition as enableAllProjects: while all projects are allowed, the
		// per-project picker is reported as disabled.
		if (getConfig().isUnrestricted(unlicensed)) {
			return "disabled";
		} else {
			return "";
		}
	}

	public String getEnableProjectsData() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		Map<Long, String> map = getConfig().getProjectMap(unlicensed);
		// A null or empty map yields EMPTY_JSON. Otherwise each entry becomes "id":"name", with
		// only the name escaped because the Long key prints as digits. For example, {10:"Alpha",
		// 11:"Beta"} builds {"10":"Alpha","11":"Beta"}, and that whole text is then passed through
		// escapeJs once more.
		if (map != null && map.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (Long key : map.keySet()) {
				String name = map.get(key);
				String item = "\"" + key + "\"" + ":" + "\""
						+ GanttJson.escapeJs(name) + "\"";
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(item);
			}
			return GanttJson.escapeJs("{" + builder.toString() + "}");
		} else {
			return EMPTY_JSON;
		}
	}

	public String getDisableProjectsData() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		// Mirrors getEnableProjectsData over getNonProjectMap, giving the same "{...}" shape for
		// the excluded projects.
		Map<Long, String> map = getConfig().getNonProjectMap(unlicensed);
		if (map != null && map.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (Long key : map.keySet()) {
				String name = map.get(key);
				String item = "\"" + key + "\"" + ":" + "\""
						+ GanttJson.escapeJs(name) + "\"";
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(item);
			}
			return GanttJson.escapeJs("{" + builder.toString() + "}");
		} else {
			return EMPTY_JSON;
		}
	}

	public boolean enableAllUsers() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		return getConfig().isRestrictedOff(unlicensed);
	}

	public String userOptionState() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		// Mirrors projectOptionState, keyed on isRestrictedOff instead.
		if (getConfig().isRestrictedOff(unlicensed)) {
			return "disabled";
		} else {
			return "";
		}
	}

	public String getEnableUsersData() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		Map<String, String> map = getConfig().getUserMap(unlicensed);
		// Unlike the project maps, user keys are strings, so they are escaped as well as the
		// names, e.g. {"key":"Display Name"}.
		if (map != null && map.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String key : map.keySet()) {
				String name = map.get(key);
				String item = "\"" + GanttJson.escapeJs(key) + "\"" + ":"
						+ "\"" + GanttJson.escapeJs(name) + "\"";
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(item);
			}
			return GanttJson.escapeJs("{" + builder.toString() + "}");
		} else {
			return EMPTY_JSON;
		}
	}

	public String getDisableUsersData() {
		boolean unlicensed = LicenseUtil.isUnlicensed();
		// Same output shape as getEnableUsersData, built from getNonUserMap.
		Map<String, String> map = getConfig().getNonUserMap(unlicensed);
		if (map != null && map.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String key : map.keySet()) {
				String name = map.get(key);
				String item = "\"" + GanttJson.escapeJs(key) + "\"" + ":"
						+ "\"" + GanttJson.escapeJs(name) + "\"";
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(item);
			}
			return GanttJson.escapeJs("{" + builder.toString() + "}");
		} else {
			return EMPTY_JSON;
		}
	}
	
	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.admin.global");
	}

	/**
	 * Returned as is, without escapeJs, when a map is null or empty.
	 */
	private static final String EMPTY_JSON = "{}";
}
