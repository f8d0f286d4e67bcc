/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask {
    protected ProgressMeter progress = new ProgressMeter();

    protected abstract void runInternal();

    @Override
    public void run() {
        runInternal();
    }

    @Override
    public String getCurrentStatus() {
        return progress.getStatus();
    }

    @Override
    public boolean isComplete() {
        return progress.getPercentageComplete() >= 100;
    }
}
