/*
 * Runs as a Confluence long running task that works through the queued snapshot jobs in batches
 * and reports its progress. Inside one transaction, it first counts the queued jobs to set the
 * progress total and reset the current count. It then asks QueuedJobsService again and again to
 * execute up to 300 jobs, adding each batch's result to the current count. The loop ends once the
 * count reaches the total or a batch processes nothing. The outcome, either success or the caught
 * exception's message, is written to the progress status.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.task;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.QueuedJobsService;
import com.galdalin.confluence.snapshots.shared.service.contract.ComalaI18nBean;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import lombok.extern.slf4j.Slf4j;

/**
 * Object representing long running process to run all queued Snapshots jobs
 */
@Slf4j
public class SnapshotsQueuedJobsTask extends ConfluenceAbstractLongRunningTask {
    private static final String SNAPSHOTS_JOB_NAME_KEY = "scheduledjob.desc.snapshotsQueuedJobs";
    /**
     * Upper bound on the number of jobs requested from the service per call.
     */
    private static final int DEFAULT_BATCH_SIZE = 300;

    private final QueuedJobsService snapshotsQueuedJobsService;
    private final TransactionTemplate transactionTemplate;
    private final ComalaI18nBean comalaI18nBean;

    public SnapshotsQueuedJobsTask(QueuedJobsService snapshotsQueuedJobsService,
                                   TransactionTemplate transactionTemplate, ComalaI18nBean comalaI18nBean) {
        this.snapshotsQueuedJobsService = snapshotsQueuedJobsService;
        this.transactionTemplate = transactionTemplate;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public String getName() {
        return this.comalaI18nBean.getText(SNAPSHOTS_JOB_NAME_KEY);
    }

    @Override
    protected void runInternal() {
        try {
            // The count and every batch run inside this one callback, so an exception in any batch
            // fails the whole callback and is reported by the catch below.
            transactionTemplate.execute(() -> {
                // Get total Snapshots Jobs queued and initializes current count to 0
                getTotalQueuedJobs();

                executeQueuedJobsInBatches();

                return null;
            });

            progress.setStatus("Snapshots Jobs Running Tasks finished after processing " + progress.getCurrentCount());
            progress.setCompletedSuccessfully(true);
        } catch (Exception ex) {
            String msg = "Exception while executing Snapshots Queued Jobs. ";
            log.error(msg, ex);
            progress.setStatus(msg + ex.getMessage());
            progress.setCompletedSuccessfully(false);
        }
        // Set on both the success and the failure path, so the progress always ends at 100
        // percent.
        progress.setPercentage(100);
    }

    private void getTotalQueuedJobs() {
        int totalQueuedJobs = this.snapshotsQueuedJobsService.countSnapshotsQueuedJobs();
        // Must run before batching, because the loop compares the current count against this
        // total.
        this.progress.setCurrentCount(0);
        this.progress.setTotalObjects(totalQueuedJobs);
    }

    private void executeQueuedJobsInBatches() {
        log.debug("Found {} Snapshots Jobs queued. Starting to process", this.progress.getTotal());

        // Example: with 650 jobs counted, the batches return 300, 300 and 50, the current count
        // goes 300, 600, 650, and the loop stops. The loop stops at the counted total even if more
        // jobs were queued in the meantime.
        while (progress.getCurrentCount() < progress.getTotal()) {
            int processedJobs = this.snapshotsQueuedJobsService.executeSnapshotsQueuedJobs(DEFAULT_BATCH_SIZE);
            log.debug("Processed {} Snapshots Jobs of {}", processedJobs, this.progress.getTotal());

            // A zero batch also ends the loop when fewer jobs can be executed than were counted,
            // which keeps the loop from spinning.
            if (processedJobs == 0) {
                log.debug("Number of latest processed jobs was 0. Stopping current task execution");
                return;
            }

            // Turns the batch result into a running total before storing it as the current count.
            processedJobs += this.progress.getCurrentCount();
            this.progress.setCurrentCount(processedJobs);
        }
    }
}
