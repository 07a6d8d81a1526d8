package com.obvelin.jira.core;

import com.obvelin.jira.module.ModuleBase;

/**
 * Module filter that accepts every module.
 */
public class AcceptAllFilter {
	/**
	 * @return always true
	 */
	public static boolean accepts(ModuleBase module) {
		// The module is not examined, so any value, including null, is accepted.
		return true;
	}
}
