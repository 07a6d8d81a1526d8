// Stand-in for Jira's FieldManager.
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager {
	OrderableField getField(String id);

	OrderableField getOrderableField(String id);

	Set<OrderableField> getOrderableFields();

	boolean isOrderableField(String id);
}
