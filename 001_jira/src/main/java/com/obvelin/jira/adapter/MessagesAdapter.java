/*
 * Exposes JIRA's I18nHelper through the Messages interface, delegating the locale, text lookup and
 * prefix key listing to it.
 */
package com.obvelin.jira.adapter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.obvelin.jira.data.Messages;

import java.util.Locale;
import java.util.Set;

public class MessagesAdapter implements Messages {

	private I18nHelper i18n;

	/**
	 * The helper is captured once here from the authentication context, so an instance keeps the
	 * helper that was active when it was created.
	 */
	public MessagesAdapter() {
		i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
	}

	public Locale getLocale() {
		return i18n.getLocale();
	}

	public String getText(String key) {
		return i18n.getText(key);
	}

	public String getTextWithArgs(String key, String... args) {
		return i18n.getText(key, args);
	}

	public Set<String> getKeysForPrefix(String prefix) {
		return i18n.getKeysForPrefix(prefix);
	}

}
