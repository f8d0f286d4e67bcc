/* Part of the stand-in Confluence host: runs long-running tasks each on a thread of its own and keeps them by id. */
package standin;

import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HostLongRunningTasks implements LongRunningTaskManager {
    private final Map<LongRunningTaskId, LongRunningTask> tasks = new ConcurrentHashMap<>();

    @Override
    public LongRunningTaskId startLongRunningTask(User user, LongRunningTask task) {
        LongRunningTaskId id = LongRunningTaskId.valueOf(UUID.randomUUID().toString());
        tasks.put(id, task);
        Thread thread = new Thread(task, "long-running-task-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    @Override
    public LongRunningTask getLongRunningTask(User user, LongRunningTaskId id) {
        return tasks.get(id);
    }
}
