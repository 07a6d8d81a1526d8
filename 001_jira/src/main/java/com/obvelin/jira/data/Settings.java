/*
 * String properties stored by name, with listing, removal and existence checks, plus whole Map
 * values stored under a name through raw-typed accessors.
 */
package com.obvelin.jira.data;

import java.util.Collection;
import java.util.Map;

public abstract interface Settings {

	public abstract String getProperty(String paramString);

	public abstract void setProperty(String paramString1, String paramString2);

	public abstract Collection<String> getPropertyNames();

	public abstract void removeProperty(String paramString);

	public abstract boolean hasProperty(String paramString);

	public abstract void setMapProperty(String paramString, Map paramMap);

	public abstract Map getMapProperty(String paramString);
}
