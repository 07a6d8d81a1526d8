// The stand-in's "ofbiz" property set: a served memory property set whose values the store keeps per entity name and id.
package stubs.jira;

import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;

public class StoredPropertySet extends MemoryPropertySet {
	private HashMap values;

	public void init(Map config, Map args) {
		values = Store.get().propertySet(args.get("entityName") + "/" + args.get("entityId"));
	}

	protected HashMap getMap() {
		return values;
	}
}
