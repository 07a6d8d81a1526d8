// Stand-in for Jira's I18nBean: texts from the plugin's i18n bundle and a few Jira texts, in the user's locale.
package com.atlassian.jira.web.bean;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import stubs.jira.Store;

public class I18nBean implements I18nHelper {
	private static final String[] BUNDLES = { "i18n.jira-ganttchart", "stubs.jira.host-texts" };

	private final Locale locale;

	public I18nBean(User user) {
		locale = Store.get().localeOf(user);
	}

	public Locale getLocale() {
		return locale;
	}

	public String getText(String key) {
		for (String name : BUNDLES) {
			ResourceBundle bundle = bundle(name);
			if (bundle != null && bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		}
		return key;
	}

	public String getText(String key, Object parameters) {
		Object[] args = parameters instanceof Object[] ? (Object[]) parameters : new Object[] { parameters };
		return MessageFormat.format(getText(key), args);
	}

	public Set<String> getKeysForPrefix(String prefix) {
		Set<String> keys = new TreeSet<String>();
		for (String name : BUNDLES) {
			ResourceBundle bundle = bundle(name);
			if (bundle != null) {
				for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements();) {
					String key = e.nextElement();
					if (key.startsWith(prefix)) {
						keys.add(key);
					}
				}
			}
		}
		return keys;
	}

	private ResourceBundle bundle(String name) {
		try {
			return ResourceBundle.getBundle(name, locale, Thread.currentThread().getContextClassLoader());
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
