// Stand-in for Atlassian extras' Organisation.
package com.atlassian.extras.api;

public interface Organisation {
	String getName();
}
