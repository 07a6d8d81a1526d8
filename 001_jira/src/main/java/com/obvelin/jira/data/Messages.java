/*
 * Interface for the logged-in user's locale, for texts looked up by key with or without arguments,
 * and for the set of keys under a prefix.
 */
package com.obvelin.jira.data;

import java.util.Locale;
import java.util.Set;

/**
 * i18n texts for the logged-in user.
 */
public abstract interface Messages {

	public abstract Locale getLocale();

	public abstract String getText(String paramString);

	public abstract String getTextWithArgs(String paramString, String... paramArrayOfString);

	public abstract Set<String> getKeysForPrefix(String paramString);
}
