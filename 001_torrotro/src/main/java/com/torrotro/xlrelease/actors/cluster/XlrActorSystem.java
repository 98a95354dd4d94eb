/*
 * Runs commands one at a time per actor id. ask, askAll and tell wrap a command so that the
 * running thread records the actor id in a thread-local set. They then hand it to that id's
 * mailbox, which queues it and starts a drain task on the cached pool only when none is running.
 * The thread-local set lets a command that asks its own actor run inline instead of waiting behind
 * itself. boot must run before any command is sent, and shutdown stops the pool with shutdownNow.
 */
package com.torrotro.xlrelease.actors.cluster;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.concurrent.DelegatingSecurityContextCallable;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Component;

/**
 * Runs commands addressed to actors, one actor per id (a release): the commands of one actor run
 * one at a time, in the order they arrive, on a shared pool, each with the security context of the
 * thread that sent it. A command that an actor sends to itself runs at once.
 */
@Component
public class XlrActorSystem {
    private static final Logger logger = LoggerFactory.getLogger(XlrActorSystem.class);
    /**
     * Ids of the actors whose commands the current thread is running; askAll nests several at
     * once, so this is a set and not a single id.
     */
    private static final ThreadLocal<Set<String>> CURRENT_ACTORS = ThreadLocal.withInitial(HashSet::new);

    /**
     * One mailbox per actor id, created on first use; nothing here removes one, so the map grows
     * with each distinct id.
     */
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
    /**
     * boot runs these in the order they were added, on the booting thread, once the pool exists.
     */
    private final List<Runnable> bootActions = new CopyOnWriteArrayList<>();
    private volatile ExecutorService executor;

    /** An action to run once the system has booted. */
    public void onBoot(Runnable action) {
        bootActions.add(action);
    }

    public void boot() {
        AtomicInteger threads = new AtomicInteger();
        // The threads are daemons, so the pool never keeps the JVM alive; the counter names them
        // release-actor-1, release-actor-2 and so on.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "release-actor-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        bootActions.forEach(Runnable::run);
    }

    @PreDestroy
    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** Runs the command on the actor and waits for its result, even when interrupted; its exception is thrown here. */
    public <T> T ask(String actorId, Callable<T> command) {
        // A queued task would wait for the command that is asking, which itself waits for the
        // task, so a call from inside the same actor runs inline.
        if (CURRENT_ACTORS.get().contains(actorId)) {
            return call(command);
        }
        // The security context is captured here on the caller's thread, and inActor marks the
        // actor as current on whichever pool thread runs the task.
        FutureTask<T> task = new FutureTask<>(new DelegatingSecurityContextCallable<>(inActor(actorId, command)));
        mailbox(actorId).add(task);
        try {
            // Guava's getUninterruptibly keeps waiting through interrupts and sets the interrupt
            // flag again before returning.
            return Uninterruptibles.getUninterruptibly(task);
        } catch (ExecutionException e) {
            throw rethrow(e.getCause());
        }
    }

    /** Runs the command on all the actors at once, none of them doing anything else meanwhile. */
    public <T> T askAll(Collection<String> actorIds, Callable<T> command) {
        // Removing duplicates and sorting gives every caller the same order of entering actors, so
        // two overlapping askAll calls can't each hold one actor while waiting for the other; for
        // ids b, a, b the order becomes a, b.
        return askAll(actorIds.stream().distinct().sorted().collect(Collectors.toList()), 0, command);
    }

    private <T> T askAll(List<String> actorIds, int index, Callable<T> command) {
        // One nested ask per id: for [a, b] the command runs inside b's command, which runs inside
        // a's, so both mailboxes stay busy until it returns; an empty list runs the command
        // directly on the caller's thread.
        return index == actorIds.size() ? call(command) : ask(actorIds.get(index), () -> askAll(actorIds, index + 1, command));
    }

    /** Queues the command on the actor and returns; its failure is logged. */
    public void tell(String actorId, Runnable command) {
        // The failure is caught inside the actor, so it is logged and the drain goes on to the
        // next queued command.
        Callable<Object> logged = inActor(actorId, () -> {
            try {
                command.run();
            } catch (RuntimeException | Error e) {
                logger.error("Command on {} failed", actorId, e);
            }
            return null;
        });
        // Unlike ask, there is no check for being inside the actor already, so this always queues,
        // even from the actor's own command, and runs after that command ends.
        mailbox(actorId).add(new DelegatingSecurityContextRunnable(() -> call(logged)));
    }

    private <T> Callable<T> inActor(String actorId, Callable<T> command) {
        return () -> {
            // The finally below removes the id even when the command throws, so a pool thread
            // reused for another actor carries no stale id.
            CURRENT_ACTORS.get().add(actorId);
            try {
                return command.call();
            } finally {
                CURRENT_ACTORS.get().remove(actorId);
            }
        };
    }

    private static <T> T call(Callable<T> command) {
        try {
            return command.call();
        } catch (Exception e) {
            // Checked exceptions come out wrapped in IllegalStateException, while unchecked ones
            // keep their type.
            throw rethrow(e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        // Errors are thrown directly, and runtime exceptions are returned as they are, so callers
        // can always write throw rethrow(cause).
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
    }

    private Mailbox mailbox(String actorId) {
        // Precondition: boot must have run, or no command can be queued.
        if (executor == null) {
            throw new IllegalStateException("The actor system has not booted");
        }
        return mailboxes.computeIfAbsent(actorId, id -> new Mailbox());
    }

    /** The commands waiting for one actor; one pool thread at a time works them off. */
    private class Mailbox {
        /**
         * Both queue and running are guarded by this mailbox's monitor.
         */
        private final Queue<Runnable> queue = new ArrayDeque<>();
        private boolean running;

        synchronized void add(Runnable command) {
            queue.add(command);
            // running stays true from the start of a drain until next finds the queue empty, so at
            // most one drain per mailbox exists and commands run in arrival order.
            if (!running) {
                running = true;
                executor.execute(this::drain);
            }
        }

        private void drain() {
            for (Runnable command = next(); command != null; command = next()) {
                command.run();
            }
        }

        private synchronized Runnable next() {
            Runnable command = queue.poll();
            // Clearing running in the same locked step that finds the queue empty means a
            // concurrent add either has its command taken by this drain or starts a new drain.
            running = command != null;
            return command;
        }
    }
}
