/*
 * Stores settings in an OpenSymphony PropertySet. Plain values are kept as text entries, while
 * maps are serialised to XML with XStream, stored as text under a single key, and parsed back by
 * getMapProperty.
 */
package com.obvelin.jira.adapter;

import com.opensymphony.module.propertyset.PropertySet;
import com.obvelin.jira.data.Settings;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PropertySetStorage implements Settings {

	private PropertySet propertySet;

	public PropertySetStorage(PropertySet propertySet) {
		this.propertySet = propertySet;
	}

	public String getProperty(String key) {
		return propertySet.getText(key);
	}

	public void setProperty(String key, String value) {
		propertySet.setText(key, value);
	}

	@SuppressWarnings("unchecked")
	public Collection<String> getPropertyNames() {
		return propertySet.getKeys();
	}

	public void removeProperty(String key) {
		propertySet.remove(key);
	}

	public boolean hasProperty(String key) {
		return propertySet.exists(key);
	}

	public void setMapProperty(String key, @SuppressWarnings("rawtypes") Map value) {
		// A new XStream with the DOM driver is built on each call, so nothing is shared between
		// writes and reads.
		XStream xStream = new XStream(new DomDriver());
		String xml = xStream.toXML(value);
		propertySet.setText(key, xml);
	}

	@SuppressWarnings("rawtypes")
	public Map getMapProperty(String key) {
		String map = propertySet.getText(key);
		// A missing or empty entry gives a new empty HashMap rather than null, so callers can
		// iterate the result directly.
		Map mapResult = new HashMap();
		if (null != map && map.length() > 0) {
			XStream xStream = new XStream(new DomDriver());
			// Whatever XStream rebuilds is cast to Map, so the text under this key must have been
			// written by setMapProperty.
			mapResult = (Map) xStream.fromXML(map);
		}
		return mapResult;
	}

}
