// Stand-in for ofbiz's GenericValue: one row of an entity, kept in the stand-in's store.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.jira.Store;

public class GenericValue {
	private final String entityName;
	private final Map<String, Object> fields;

	public GenericValue(String entityName, Map<String, ?> fields) {
		this.entityName = entityName;
		this.fields = new HashMap<String, Object>(fields);
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * An unknown field name gives null here; ofbiz throws, checking the entity model.
	 */
	public Object get(String name) {
		return fields.get(name);
	}

	public String getString(String name) {
		Object value = fields.get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		Object value = fields.get(name);
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	public void set(String name, Object value) {
		fields.put(name, value);
	}

	public Map<String, Object> getAllFields() {
		return new HashMap<String, Object>(fields);
	}

	public List<GenericValue> getRelated(String relationName) throws GenericEntityException {
		return Store.get().entities().getRelated(this, relationName);
	}

	public void store() throws GenericEntityException {
		Store.get().entities().store(this);
	}

	public boolean equals(Object o) {
		return o instanceof GenericValue && entityName.equals(((GenericValue) o).entityName)
				&& fields.equals(((GenericValue) o).fields);
	}

	public int hashCode() {
		return entityName.hashCode() ^ fields.hashCode();
	}

	public String toString() {
		return entityName + fields;
	}
}
