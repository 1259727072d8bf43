/*
 * Runs tasks on a thread pool whose work queue is a PriorityBlockingQueue, so waiting tasks are
 * taken in the queue's priority order rather than arrival order. submit wraps each runnable in c
 * before executing it.
 */
package com.mbridge.msdk.config.component.load.downloader.core;

import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.UByte$$ExternalSyntheticBackport0;

public class b extends ThreadPoolExecutor implements AutoCloseable {
   b(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
      // The maximum pool size is twice the core size, and idle extra threads are kept for 15
      // microseconds.
      super(corePoolSize, corePoolSize * 2, 15L, TimeUnit.MICROSECONDS, new PriorityBlockingQueue(), threadFactory, handler);
   }

   @Override
   public void close() {
      UByte$$ExternalSyntheticBackport0.m(this);
   }

   @Override
   public Future<?> submit(Runnable runnable) {
      // The cast throws ClassCastException for any runnable that is not an h. The wrapper is both
      // executed and returned as the Future.
      c task = new c((h)runnable);
      this.execute(task);
      return task;
   }
}
