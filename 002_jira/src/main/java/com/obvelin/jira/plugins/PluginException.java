/*
 * Unchecked exception for plugin errors, whose four constructors pass message and cause straight
 * on to RuntimeException.
 */
package com.obvelin.jira.plugins;

@SuppressWarnings("serial")
public class PluginException extends RuntimeException {
    public PluginException() {
        super();
    }

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
