package com.obvelin.jira;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks annotation that should only be saved in source files and discarded
 * at compile-time.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SourceMarker {
}
