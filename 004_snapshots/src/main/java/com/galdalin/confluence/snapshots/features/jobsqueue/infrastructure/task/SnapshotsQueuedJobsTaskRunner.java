/*
 * Scheduler job runner that starts a new queued-jobs long running task only when the task recorded
 * earlier is missing, unknown or complete. The id of each task it starts is saved in the settings
 * repository under a fixed key. On the next run, that id is parsed and looked up in
 * LongRunningTaskManager to decide whether to start another. Any exception during the check or the
 * start is logged and returned as a failed JobRunnerResponse rather than thrown.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.task;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.QueuedJobsService;
import com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model.SnapshotsJobTaskId;
import com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository.contract.SettingsRepository;
import com.galdalin.confluence.snapshots.shared.service.contract.ComalaI18nBean;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.user.User;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Running task for Snapshots Queued Jobs using Confluence {@link LongRunningTask}
 */
@Slf4j
@Component
public class SnapshotsQueuedJobsTaskRunner implements JobRunner {

    /**
     * Settings key under which the id of the latest started task is saved and read back.
     */
    protected static final String QUEUED_SNAPSHOTS_JOB_TASK_KEY
            = "com.galdalin.confluence.snapshots.queued.job.task";
    /**
     * Passed as the user both when starting the task and when looking it up.
     */
    private final static User LONG_RUNNING_TASK_USER = null;

    private final SettingsRepository<SnapshotsJobTaskId> settingsRepository;
    private final LongRunningTaskManager longRunningTaskManager;
    private final QueuedJobsService snapshotsQueuedJobsService;
    private final TransactionTemplate transactionTemplate;
    private final ComalaI18nBean comalaI18nBean;

    public SnapshotsQueuedJobsTaskRunner(QueuedJobsService snapshotsQueuedJobsService,
            SettingsRepository<SnapshotsJobTaskId> settingsRepository,
            @ComponentImport LongRunningTaskManager longRunningTaskManager,
            @ComponentImport TransactionTemplate transactionTemplate,
            ComalaI18nBean comalaI18nBean) {
        this.settingsRepository = settingsRepository;
        this.longRunningTaskManager = longRunningTaskManager;
        this.snapshotsQueuedJobsService = snapshotsQueuedJobsService;
        this.transactionTemplate = transactionTemplate;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public @Nullable JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // Finding an active earlier task still counts as a successful run, so skipping the
            // start is not reported as a failure.
            if (isActive()) {
                String message = "No need to create new Queued Jobs long running task. There was an active one.";
                log.debug(message);
                return JobRunnerResponse.success(message);
            }

            this.create();
            String message = "A new Queued Jobs long running task has been created.";
            log.debug(message);
            return JobRunnerResponse.success(message);

        } catch (Exception ex) {
            log.error("An exception has been caught during queued snapshots job task initialisation", ex);
            // Failures in the settings lookup, the id parsing or the task start all end here as a
            // failed response.
            return JobRunnerResponse.failed(ex);
        }
    }

    // Consider creating a new model to add the long running task key to persist it
    private void create() {
        // Each start creates a new SnapshotsQueuedJobsTask that shares the runner's service,
        // transaction template and i18n bean.
        var runningTaskId = longRunningTaskManager.startLongRunningTask(LONG_RUNNING_TASK_USER,
                new SnapshotsQueuedJobsTask(snapshotsQueuedJobsService, transactionTemplate, comalaI18nBean));
        log.debug("Queued Snapshots Job task created with id: {}", runningTaskId);

        var jobTaskId = new SnapshotsJobTaskId(runningTaskId.toString());
        // isActive reads this saved id on later runs, so the save must follow a successful start.
        this.settingsRepository.save(jobTaskId, QUEUED_SNAPSHOTS_JOB_TASK_KEY);
    }

    private boolean isActive() {
        var jobTaskId = this.settingsRepository.get(QUEUED_SNAPSHOTS_JOB_TASK_KEY, SnapshotsJobTaskId.class);
        log.debug("Current queued snapshots job task is: {}", jobTaskId);
        // No saved id means no task was ever recorded, so a new one may be started.
        if (jobTaskId != null) {
            var longRunningTaskId = LongRunningTaskId.valueOf(jobTaskId.getLongRunningTaskId());
            var runningTask = longRunningTaskManager.getLongRunningTask(LONG_RUNNING_TASK_USER, longRunningTaskId);
            log.debug("LongRunningTask status: {}", runningTask != null ? runningTask.getCurrentStatus() : null);
            // A task the manager no longer returns, or one that reports complete, counts as
            // inactive.
            return runningTask != null && !runningTask.isComplete();
        }
        return false;
    }
}
