// Stand-in for Jira's I18nBean: texts from the installed plugins' i18n bundles and a few Jira texts, in the user's locale.
package com.atlassian.jira.web.bean;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import stubs.jira.Store;

/** The plugins' bundles are those the host registered in the store from their descriptors' i18n resources. */
public class I18nBean implements I18nHelper {
	private static final String HOST_TEXTS = "stubs.jira.host-texts";

	private final Locale locale;

	public I18nBean(User user) {
		locale = Store.get().localeOf(user);
	}

	public Locale getLocale() {
		return locale;
	}

	public String getText(String key) {
		for (ResourceBundle bundle : bundles()) {
			if (bundle.containsKey(key)) {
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
		for (ResourceBundle bundle : bundles()) {
			for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (key.startsWith(prefix)) {
					keys.add(key);
				}
			}
		}
		return keys;
	}

	private List<ResourceBundle> bundles() {
		Map<String, ClassLoader> names = new LinkedHashMap<String, ClassLoader>(Store.get().i18nBundles());
		names.put(HOST_TEXTS, I18nBean.class.getClassLoader());
		List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
		for (Map.Entry<String, ClassLoader> name : names.entrySet()) {
			try {
				bundles.add(ResourceBundle.getBundle(name.getKey(), locale, name.getValue()));
			} catch (MissingResourceException e) {
				// a plugin without a bundle for the location: its keys stay unknown
			}
		}
		return bundles;
	}
}
