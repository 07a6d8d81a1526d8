// Stand-in for the agile add-on's GHConfiguration: the projects the add-on is granted on, as seeded.
package com.pyxis.greenhopper.jira.configurations;

import stubs.jira.Store;

public class GHConfiguration {
	public boolean isProjectGranted(Long projectId) {
		return Store.get().isAgileProject(projectId);
	}
}
