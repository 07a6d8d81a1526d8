// Stand-in for Jira's LocaleManager.
package com.atlassian.jira.config;

import java.util.Locale;

public interface LocaleManager {
	Locale getLocale(String locale);
}
