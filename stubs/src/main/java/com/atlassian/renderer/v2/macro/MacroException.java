/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(String message, Throwable cause) {
        super(message, cause);
    }
}
