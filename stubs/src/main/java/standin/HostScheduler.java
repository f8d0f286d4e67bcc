/* Part of the stand-in Confluence host: runs each app's job-config runner (a bean of the app named by the job key) on its schedule. */
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import lombok.extern.slf4j.Slf4j;
import org.w3c.dom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Slf4j
public class HostScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    /** The runners by job-config key. */
    private final Map<String, JobRunner> runners = new ConcurrentHashMap<>();

    /** Schedules the part's job-config runners, each first run one repeat interval after now. */
    void schedule(Part part) {
        for (Element config : part.elements("job-config")) {
            String key = config.getAttribute("key");
            JobRunner runner = part.getContext().getBean(Part.children(config, "job").get(0).getAttribute("key"), JobRunner.class);
            long interval = Long.parseLong(Part.children(config, "schedule").get(0).getAttribute("repeat-interval"));
            runners.put(key, runner);
            executor.scheduleWithFixedDelay(() -> run(key), interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the job of that job-config key now, on the calling thread. */
    public JobRunnerResponse run(String key) {
        try {
            JobRunnerResponse response = runners.get(key).runJob(new JobRunnerRequest());
            log.debug("Job {}: {}", key, response);
            return response;
        } catch (RuntimeException e) {
            log.error("Job {} failed", key, e);
            return JobRunnerResponse.failed(e);
        }
    }

    void stop() {
        executor.shutdownNow();
    }
}
