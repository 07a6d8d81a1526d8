// Stand-in for Crowd's Group.
package com.atlassian.crowd.embedded.api;

public interface Group {
	String getName();
}
