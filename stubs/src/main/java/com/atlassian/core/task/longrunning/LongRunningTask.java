/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable {
    String getName();

    String getCurrentStatus();

    boolean isComplete();
}
