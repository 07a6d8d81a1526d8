package com.obvelin.jira;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks annotation that should be saved in compiled class files and available
 * after compilation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeMarker {
}
