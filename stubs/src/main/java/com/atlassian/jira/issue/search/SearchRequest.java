// Stand-in for Jira's SearchRequest: a saved filter.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.query.Query;

public class SearchRequest {
	private final Long id;
	private final String name;
	private final String ownerUserName;
	private final Query query;
	private final SharedEntity.SharePermissions permissions;

	public SearchRequest(Query query, String ownerUserName, String name, Long id, SharedEntity.SharePermissions permissions) {
		this.query = query;
		this.ownerUserName = ownerUserName;
		this.name = name;
		this.id = id;
		this.permissions = permissions;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOwnerUserName() {
		return ownerUserName;
	}

	public Query getQuery() {
		return query;
	}

	public SharedEntity.SharePermissions getPermissions() {
		return permissions;
	}
}
