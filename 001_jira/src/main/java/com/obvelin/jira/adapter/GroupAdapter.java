/*
 * Wraps a crowd Group as an Adaptable, using the group's name as its key and handing back the raw
 * group from adapt whatever type is requested.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.Group;
import com.obvelin.jira.data.Adaptable;

public class GroupAdapter implements Adaptable {

	private Group group;
	private WrapperFactory factory;

	public GroupAdapter(Group group, WrapperFactory factory) {
		this.group = group;
		this.factory = factory;
	}

	/**
	 * A missing group still yields a key, so hashCode never dereferences null.
	 */
	public String getKey() {
		if (group == null) {
			return "";
		} else {
			return group.getName();
		}
	}

	public Object adapt(Class type) {
		return group;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final GroupAdapter other = (GroupAdapter) obj;
		if (group == null) {
			if (other.group != null)
				return false;
		} else if (!group.equals(other.group))
			return false;
		return true;
	}

	/**
	 * Hashes by name while equals compares the wrapped groups.
	 */
	public int hashCode() {
		return getKey().hashCode();
	}

}
