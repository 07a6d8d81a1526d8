// Stand-in for Atlassian core's user Preferences.
package com.atlassian.core.user.preferences;

public interface Preferences {
	String getString(String key);
}
