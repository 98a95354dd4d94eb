/*
 * Buffers command output handed in as characters or lines and delivers it to a callback on a fixed
 * schedule. The constructor registers a task that calls flush every delay milliseconds after
 * initialDelay. close cancels that task and flushes once more so text buffered since the last tick
 * still arrives. The buffer is shared between writer threads and the timer and is guarded by its
 * own lock.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingExecutionOutputHandler implements OverthereExecutionOutputHandler, Closeable {

   private final Function<String, Object> onFlushCallback;
   private final boolean resetBufferOnFlush;
   private final StringBuilder buffer;
   private final ScheduledFuture<?> cancelHandle;

   protected PollingExecutionOutputHandler(Scheduler scheduler, final Function<String, Object> onFlushCallback,
                                           final boolean resetBufferOnFlush, long initialDelay, long delay) {

      this.onFlushCallback = onFlushCallback;
      this.resetBufferOnFlush = resetBufferOnFlush;
      this.buffer = new StringBuilder();

      // The callback, reset flag and buffer are assigned above before scheduling, since the task
      // may run as soon as initialDelay passes.
      final Runnable flushTimerTask = new TimerTask() {
         @Override
         public void run() {
            flush();
         }
      };

      this.cancelHandle = scheduler.scheduleAtFixedRate(flushTimerTask, initialDelay, delay, TimeUnit.MILLISECONDS);

    }

   public synchronized void flush() {
      String output;
      // Only the snapshot and reset happen under the buffer lock. The callback runs outside it, so
      // appends are not held up by a slow callback, while the method-level lock keeps timer and
      // close flushes from overlapping.
      synchronized (buffer) {
         output = buffer.toString();
         // Without reset each flush resends the whole history: after "ab" then "c", the callback
         // gets "ab" and then "abc". With reset it gets "ab" and then "c".
         if (resetBufferOnFlush && buffer.length() > 0) {
            buffer.setLength(0);
         }
      }
      if (!Strings.isBlank(output)) {
         logger.debug("Flushing buffered content to callback:\n{}", output);
         onFlushCallback.apply(output);
      }
   }

   @Override
   public void handleChar(final char c) {
      synchronized (buffer) {
         buffer.append(c);
      }
   }

   @Override
   public void handleLine(final String line) {
      synchronized (buffer) {
         buffer.append(line);
      }
   }

   @Override
   public void close() throws IOException {
      logger.debug("Shutdown polling timer thread");
      cancelHandle.cancel(true);

      logger.debug("Flushing content still present in buffer...");
      flush();
   }

   private static final Logger logger = LoggerFactory.getLogger(PollingExecutionOutputHandler.class);

   public static PollingExecutionOutputHandler pollingHandler(Scheduler scheduler, final Function<String, Object> onFlushCallback,
                                                              final boolean resetBufferOnFlush, long initialDelay, long delay) {
      return new PollingExecutionOutputHandler(scheduler, onFlushCallback, resetBufferOnFlush, initialDelay, delay);
   }
}
