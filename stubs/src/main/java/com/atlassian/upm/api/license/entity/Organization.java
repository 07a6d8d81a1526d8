// Stand-in for UPM's Organization.
package com.atlassian.upm.api.license.entity;

public interface Organization {
	String getName();
}
