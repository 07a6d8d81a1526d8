// Stand-in for Jira's ApplicationProperties: application settings and options.
package com.atlassian.jira.config.properties;

import java.util.Locale;

public interface ApplicationProperties {
	String getDefaultBackedString(String name);

	boolean getOption(String key);

	Locale getDefaultLocale();
}
