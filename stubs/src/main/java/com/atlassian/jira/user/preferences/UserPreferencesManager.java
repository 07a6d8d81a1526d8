// Stand-in for Jira's UserPreferencesManager.
package com.atlassian.jira.user.preferences;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.User;

public interface UserPreferencesManager {
	Preferences getPreferences(User user);
}
