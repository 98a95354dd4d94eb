/*
 * Drives one actor system from boot to shutdown: fifty fire-and-forget commands to one actor path,
 * then blocking asks, a fan-out ask and a failing ask. The latch lets the main thread wait for the
 * asynchronous commands before it checks the order they were recorded in.
 */
package com.torrotro.xlrelease.actors.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The commands of one actor run one at a time in order; an actor asking itself runs at once; failures reach the asker. */
public class XlrActorSystemTest {

    @Test
    public void commandsOfAnActorRunOneAtATimeInOrder() throws Exception {
        XlrActorSystem system = new XlrActorSystem();
        system.boot();
        List<Integer> done = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) {
            int number = i;
            system.tell("Applications/Release1", () -> {
                // The counter must read 1 on entry; a second command running alongside would push
                // it to 2 and fail the assertion.
                assertEquals(1, running.incrementAndGet());
                done.add(number);
                running.decrementAndGet();
                finished.countDown();
            });
        }
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 50; i++) {
            assertEquals(i, (int) done.get(i));
        }
        // The inner ask targets the same actor from inside its own command, so it has to run at
        // once instead of queueing behind the outer command.
        assertEquals("inner", system.ask("Applications/Release1", () -> system.ask("Applications/Release1", () -> "inner")));
        assertEquals(2, (int) system.askAll(Arrays.asList("Applications/Release2", "Applications/Release1"), () -> 2));
        try {
            system.ask("Applications/Release1", () -> {
                throw new IllegalArgumentException("refused");
            });
            throw new AssertionError("no failure");
        } catch (IllegalArgumentException e) {
            assertEquals("refused", e.getMessage());
        }
        system.shutdown();
    }
}
