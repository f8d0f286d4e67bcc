/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.core.util;

/**
 * Holds a task's progress in volatile fields; the percentage is returned as set, not worked out
 * from count and total.
 */
public class ProgressMeter {
    private volatile String status;
    private volatile boolean completedSuccessfully;
    private volatile int percentage;
    private volatile int currentCount;
    private volatile int total;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }

    public int getPercentageComplete() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotalObjects(int total) {
        this.total = total;
    }
}
