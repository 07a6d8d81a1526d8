/*
 * Declares an empty public class with no members or behaviour.
 */
package com.obvelin.jira.core;

public class Placeholder {
}
