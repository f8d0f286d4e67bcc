/*
 * Runs queued snapshot jobs in batches. Jobs are saved to a repository, and each run loads the
 * oldest ones up to a batch size, keeps one job per entity id, and passes every kept job to every
 * registered handler on a thread pool created for that run. Kept jobs are deleted only after the
 * whole batch has been dispatched, so a failed dispatch leaves the batch queued.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.service;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.QueuedJobsService;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobHandler;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobRepository;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotsQueuedJobsService implements QueuedJobsService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotsQueuedJobsService.class);
    private static final int DEFAULT_MAX_THREADS = 10;

    /**
     * Every handler receives every dispatched job, in list order.
     */
    private final List<SnapshotsJobHandler> snapshotsJobHandlers;
    private final SnapshotsJobRepository snapshotsJobRepository;

    @Autowired
    public SnapshotsQueuedJobsService(final List<SnapshotsJobHandler> snapshotsJobHandlers,
                                      final SnapshotsJobRepository snapshotsJobRepository) {
        this.snapshotsJobHandlers = snapshotsJobHandlers;
        this.snapshotsJobRepository = snapshotsJobRepository;
    }

    @Override
    public void queueJob(final SnapshotsJob job) {
        snapshotsJobRepository.save(job);
    }

    /**
     * Returns the number of jobs dispatched after deduplication, which can be lower than
     * batchSize. For example, a batch of A (e1), B (e2) and C (e1) runs A and B, deletes their
     * ids, returns 2, and leaves C queued.
     */
    @Override
    public int executeSnapshotsQueuedJobs(final int batchSize) {
        List<SnapshotsJob> oldestJobs = snapshotsJobRepository.getAllSortedByOldest(batchSize);
        oldestJobs = filterJobsWithTheSameEntity(oldestJobs);

        // A new pool is created for each run and shut down on both paths below.
        final ExecutorService executorService = Executors.newWorkStealingPool(DEFAULT_MAX_THREADS);
        try {
            Collection<Callable<Void>> jobDelegations = oldestJobs.stream()
                    .map(this::delegateJobHandling)
                    .collect(Collectors.toList());
            // invokeAll blocks until every task has finished, either normally or by throwing, and
            // the returned futures are not read.
            executorService.invokeAll(jobDelegations);
        } catch (final Throwable e) {
            // The batch was not dispatched whole, so its jobs stay queued for the next run.
            shutdownAndAwaitTermination(executorService);
            throw new SnapshotsException("Error while running the Snapshots queued jobs", e);
        }

        shutdownAndAwaitTermination(executorService);
        // Only the kept jobs' ids are removed; duplicates filtered out earlier come up again in a
        // later run.
        snapshotsJobRepository.deleteAll(oldestJobs.stream()
                .map(SnapshotsJob::getJobId)
                .collect(Collectors.toList()));
        return oldestJobs.size();
    }

    //Important: Keep only one job per target entity (ex: a collection), the oldest one gets processed in this batch
    //Subsequent jobs for the same entity stay in the queue
    private List<SnapshotsJob> filterJobsWithTheSameEntity(final List<SnapshotsJob> oldestJobs) {
        // Set.add returns false for an id already seen, so only the first job per entity passes,
        // which is the oldest given the repository's ordering.
        final Set<String> jobEntityIds = new HashSet<>();
        return oldestJobs.stream()
                .filter(job -> jobEntityIds.add(job.getJobEntityId()))
                .collect(Collectors.toList());
    }

    private Callable<Void> delegateJobHandling(SnapshotsJob job) {
        return () -> {
            log.debug("Delegating Snapshot Job to handlers {}", job);
            // Handlers run one after another on the same worker, so an exception from one stops
            // the remaining handlers for this job.
            snapshotsJobHandlers.forEach(handler -> handler.handle(job));
            return null;
        };
    }

    /**
     * Shuts down gracefully with up to 60 seconds to finish, then forces shutdown with another 60.
     * If interrupted while waiting, it forces shutdown and restores the interrupt flag.
     */
    private void shutdownAndAwaitTermination(final ExecutorService pool) {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    log.error("Snapshots Job ExecutorService did not terminate");
            }
        } catch (final InterruptedException ie) {
            log.error("Exception while shutdown Snapshots Job ExecutorService", ie);
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int countSnapshotsQueuedJobs() {
        return snapshotsJobRepository.count();
    }
}
