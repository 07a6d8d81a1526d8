// Stand-in for SAL's ApplicationProperties.
package com.atlassian.sal.api;

public interface ApplicationProperties {
	String getVersion();
}
