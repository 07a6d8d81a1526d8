// Stand-in for Jira's CustomFieldManager.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {
	CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
			CustomFieldSearcher customFieldSearcher, List contexts, List issueTypes);

	CustomField getCustomFieldObject(Long id);

	CustomField getCustomFieldObjectByName(String name);

	List<CustomField> getCustomFieldObjects();

	List<CustomField> getCustomFieldObjects(Long projectId, List<String> issueTypeIds);

	List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType);

	CustomFieldType getCustomFieldType(String key);
}
