// Stand-in for ofbiz's UtilDateTime.
package org.ofbiz.core.util;

import java.sql.Timestamp;

public class UtilDateTime {
	public static Timestamp nowTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
