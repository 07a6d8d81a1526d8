// Stand-in for the agile add-on's ProjectConfiguration: the start and end dates it keeps for versions.
package com.pyxis.greenhopper.jira.configurations;

import com.atlassian.jira.project.version.Version;

import java.util.Date;

import stubs.jira.Store;

/** A version's dates are the seeded start and release dates until the add-on's own are set. */
public class ProjectConfiguration {
	public Date getVersionStartDate(Version version) {
		Date date = Store.get().agileVersionDate(version.getId(), true);
		return date != null ? date : version.getStartDate();
	}

	public Date getVersionEndDate(Version version) {
		Date date = Store.get().agileVersionDate(version.getId(), false);
		return date != null ? date : version.getReleaseDate();
	}

	public void setVersionStartDate(Version version, Date date) {
		Store.get().setAgileVersionDate(version.getId(), true, date);
	}

	public void setVersionEndDate(Version version, Date date) {
		Store.get().setAgileVersionDate(version.getId(), false, date);
	}
}
