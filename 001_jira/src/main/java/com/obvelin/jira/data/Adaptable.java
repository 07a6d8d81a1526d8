/*
 * Exposes a string key and an underlying object looked up by class.
 */
package com.obvelin.jira.data;

public abstract interface Adaptable {
	String getKey();

	Object adapt(Class clazz);
}
