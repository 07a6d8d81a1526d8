// Stand-in for Jira's FeatureManager.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

public interface FeatureManager {
	boolean isEnabledForUser(ApplicationUser user, String featureKey);
}
