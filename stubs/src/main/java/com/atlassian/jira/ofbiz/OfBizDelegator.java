// Stand-in for Jira's OfBizDelegator.
package com.atlassian.jira.ofbiz;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator {
	GenericValue createValue(String entityName, Map<String, Object> fields);
}
