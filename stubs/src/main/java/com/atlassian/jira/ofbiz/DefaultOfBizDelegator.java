// Stand-in for Jira's DefaultOfBizDelegator: writes rows through the entity store it is given.
package com.atlassian.jira.ofbiz;

import java.util.Map;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;

import stubs.jira.Entities;

public class DefaultOfBizDelegator implements OfBizDelegator {
	private final Entities delegator;

	public DefaultOfBizDelegator(DelegatorInterface delegator) {
		this.delegator = (Entities) delegator;
	}

	public GenericValue createValue(String entityName, Map<String, Object> fields) {
		return delegator.create(entityName, fields);
	}
}
