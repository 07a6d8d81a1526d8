// Stand-in for Jira's ClusterManager.
package com.atlassian.jira.cluster;

public interface ClusterManager {
	boolean isClustered();
}
