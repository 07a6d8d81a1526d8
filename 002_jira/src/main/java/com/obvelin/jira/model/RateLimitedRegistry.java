/*
 * Tracks keys against a capacity: a new key uses one slot, tracking a known key only refreshes its
 * timestamp, and evictExpired frees the slot of any key idle for more than 20 minutes. Capacity
 * starts at 0, so track returns false until resetCapacity or setAvailable sets it.
 * getTrackedEntries resolves the keys through JiraHelper2.getUser and drops keys with no user.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.JiraHelper2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RateLimitedRegistry {
	// 20 minutes
	private static final int	EXPIRY_MILLIS	= 1000 * 60 * 20;

	private int					available		= 0;
	private Map<String, Long>	timestamps		= new HashMap<String, Long>();

	private int getAvailable() {
		return available;
	}

	public void resetCapacity() {
		// Overwrites the count without subtracting the keys already tracked.
		setAvailable(JiraHelper2.getUserLimit());
	}

	public void setAvailable(int max) {
		this.available = max;
	}

	private Map<String, Long> getTimestamps() {
		return timestamps;
	}

	public Collection<UserContext> getTrackedEntries() {
		Collection<UserContext> entries = new ArrayList<UserContext>();

		for (String key : getTimestamps().keySet()) {
			UserContext user = JiraHelper2.getUser(key);
			if (user != null) {
				entries.add(user);
			}
		}

		return entries;
	}

	public boolean track(String data) {
		if (data == null || data.length() == 0) {
			return false;
		}

		// Checked before the key lookup, so a known key is also rejected when no slots remain:
		// with capacity 1, tracking "a" leaves 0 and tracking "a" again returns false.
		if (available == 0) {
			return false;
		}

		if (!timestamps.containsKey(data)) {
			timestamps.put(data, System.currentTimeMillis());
			available--;
		} else {
			timestamps.put(data, System.currentTimeMillis());
		}

		return true;
	}

	public void evictExpired() {
		@SuppressWarnings("rawtypes")
		Iterator it = timestamps.keySet().iterator();
		while (it != null && it.hasNext()) {
			String key = (String) it.next();
			long ts = timestamps.get(key);

			long mms = System.currentTimeMillis() - ts;
			// Expiry is strict: a key idle exactly 20 minutes is kept.
			if (mms > EXPIRY_MILLIS) {
				it.remove();
				available++;
			}
		}
	}

	public void clear() {
		// Capacity drops to 0 too, so it has to be set again before track can succeed.
		available = 0;
		timestamps.clear();
	}
}
