// Stand-in for Jira's I18nHelper.
package com.atlassian.jira.util;

import java.util.Locale;
import java.util.Set;

public interface I18nHelper {
	String getText(String key);

	String getText(String key, Object parameters);

	Locale getLocale();

	Set<String> getKeysForPrefix(String prefix);
}
