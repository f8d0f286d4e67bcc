/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

public interface LongRunningTaskManager {
    LongRunningTaskId startLongRunningTask(User user, LongRunningTask task);

    /** The task of that id, or null when the manager does not know it. */
    LongRunningTask getLongRunningTask(User user, LongRunningTaskId id);
}
