// Stand-in for Jira's Status.
package com.atlassian.jira.issue.status;

import org.ofbiz.core.entity.GenericValue;

public interface Status {
	String getId();

	String getName();

	String getNameTranslation();

	String getIconUrl();

	GenericValue getGenericValue();
}
