// Stand-in for the agile add-on's GreenHopper component: its global and per-project configurations.
package com.pyxis.greenhopper;

import com.atlassian.jira.project.Project;
import com.pyxis.greenhopper.jira.configurations.GHConfiguration;
import com.pyxis.greenhopper.jira.configurations.ProjectConfiguration;

public class GreenHopper {
	public GHConfiguration getGHConfiguration() {
		return new GHConfiguration();
	}

	public ProjectConfiguration getConfiguration(Project project) {
		return new ProjectConfiguration();
	}
}
