// Stand-in for Jira's SharedEntity, with the share permissions of a saved filter.
package com.atlassian.jira.sharing;

import java.util.Collection;

public interface SharedEntity {
	class SharePermissions {
		private final Collection<String> shares;

		public SharePermissions(Collection<String> shares) {
			this.shares = shares;
		}

		public boolean isEmpty() {
			return shares.isEmpty();
		}
	}
}
