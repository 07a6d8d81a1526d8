/*
 * Backs the about page with the plugin version, the server id, the host licence type and the
 * plugin's own licence details, plus a pre-filled mail link built from those values. The licence
 * is read once in the constructor, so every getter reports it as it stood when the action was
 * created.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.license.License;

public class GanttAboutAction extends BaseAction {

	private License license;

	public GanttAboutAction() {
		super();
		this.license = getSettings().getLicense();
	}

	public String getVersion() {
		return LicenseUtil.getPluginVersion();
	}

	public String getServerId() {
		return LicenseUtil.getServerId2();
	}

	public String getJiraLicenseType() {
		return LicenseUtil.getLicenseTypeName();
	}

	public String getContactURL() {
		return "mailto:contact@vendor.example?subject=Questions%20on%20JIRA%20Gantt-chart%20Project&body=JIRA%20Server%20ID:"
				+ getServerId() + "%0APlugin%20version:%20" + getVersion() + "%0ALicense%20Type:%20"
				+ getJiraLicenseType() + "%0A";
	}

	public boolean isLicense() {
		return this.license != null;
	}

	public boolean isJiraLicenseManaged() {
		return getConfig().isForcedSet();
	}

	/**
	 * A missing licence gives an empty type rather than failing.
	 */
	public String getLicenseType() {
		if (license == null) {
			return "";
		}
		return license.getLicenseType();
	}

	public boolean isEvaluationLicense() {
		if (this.license == null) {
			return false;
		}
		return this.license.isEvaluation();
	}
}
