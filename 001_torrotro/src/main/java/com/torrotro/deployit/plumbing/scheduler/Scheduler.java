/*
 * Runs tasks on two executors, each wrapped with Guava's listening decorator. The scheduled
 * executor handles delayed and fixed-rate tasks, and the plain executor handles immediate tasks.
 * Fixed-rate and immediate tasks are wrapped so that any exception they throw is logged and then
 * rethrown, while one-off delayed tasks run unwrapped. shutdown stops the scheduler first and then
 * the plain executor when it is a different object, waiting up to awaitTerminationSeconds for
 * each.
 */
package com.torrotro.deployit.plumbing.scheduler;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler {

    private final ScheduledExecutorService scheduler;
    private final ExecutorService executorService;
    private int awaitTerminationSeconds;

    public Scheduler(final ScheduledExecutorService scheduler,
                     final ExecutorService executorService,
                     int awaitTerminationSeconds) {

        this.awaitTerminationSeconds = awaitTerminationSeconds;
        // The decorated instances, not the ones passed in, are the ones that scheduling, execute,
        // getScheduler and shutdown use.
        this.scheduler = MoreExecutors.listeningDecorator(scheduler);
        this.executorService = MoreExecutors.listeningDecorator(executorService);
    }

    public synchronized ScheduledFuture<?> scheduleAtFixedRate(final Runnable command,
                                                               final long initialDelay,
                                                               final long delay,
                                                               final TimeUnit unit) {
        // Under fixed-rate scheduling, a run that throws suppresses all later runs, so the
        // wrapper's log entry is the visible trace of why a periodic task stopped.
        return scheduler.scheduleAtFixedRate(withLoggedExceptions(command), initialDelay, delay, unit);
    }

    public synchronized ScheduledFuture<?> scheduleOnce(final Runnable command,
                                                        final long delay,
                                                        final TimeUnit unit) {

        // The command is not wrapped here, so its exceptions show only through the returned
        // future.
        return scheduler.schedule(command, delay, unit);
    }

    public void execute(Runnable command) {
        executorService.execute(withLoggedExceptions(command));
    }

    public void shutdown() {
        LOG.info("Initiating Scheduler shutdown.");
        shutdownAndAwaitTermination(scheduler);
        // only await termination if they are not the same
        if (scheduler != executorService) {
            shutdownAndAwaitTermination(executorService);
        }
        LOG.info("Scheduler shutdown finished");
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    private void shutdownAndAwaitTermination(ExecutorService executorService) {
        try {
            executorService.shutdown();
            // This waits for at most awaitTerminationSeconds; a false result means tasks are still
            // running, and the executor is only warned about and left to finish on its own.
            final boolean terminated = executorService.awaitTermination(awaitTerminationSeconds, TimeUnit.SECONDS);
            if (!terminated) {
                LOG.warn("Could not finish termination of executorService. There are still active threads.");
            }
        } catch (InterruptedException e) {
            LOG.warn("Could not finish termination of executorService.", e);
        }
    }

    private static Runnable withLoggedExceptions(final Runnable command) {
        // Only Exception is caught; it is logged and the same exception is rethrown so the
        // executor still sees the failure, and Errors pass through without being logged.
        return () -> {
            try {
                command.run();
            } catch (Exception e) {
                LOG.error("Error while running a scheduled task.", e);
                throw e;
            }
        };
    }

    private static final Logger LOG = LoggerFactory.getLogger(Scheduler.class);
}
