package com.quavenor.util.concurrent

import java.util.concurrent._
import java.util.concurrent.atomic.AtomicInteger

/**
 * A pool with a bounded queue whose threads are named after it. When the queue is full and all
 * maxThreads are busy, the submitting thread runs the task itself; with callerRuns false it waits
 * for room in the queue instead, so a single-thread pool keeps its tasks in order. Tasks handed in
 * after shutdown are dropped.
 */
class ManagedThreadPool(queueSize: Int, minThreads: Int, maxThreads: Int, keepAliveMillis: Long, name: String,
                        daemon: Boolean = false, callerRuns: Boolean = true) {
  private val threadCount = new AtomicInteger

  private val executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveMillis, TimeUnit.MILLISECONDS,
    new ArrayBlockingQueue[Runnable](queueSize),
    new ThreadFactory {
      def newThread(r: Runnable) = {
        val thread = new Thread(r, "%s-%d".format(name, threadCount.incrementAndGet))
        thread.setDaemon(daemon)
        thread
      }
    },
    new RejectedExecutionHandler {
      def rejectedExecution(r: Runnable, pool: ThreadPoolExecutor) {
        if (!pool.isShutdown) {
          if (callerRuns) r.run() else pool.getQueue.put(r)
        }
      }
    })

  def getExecutorService: ExecutorService = executor
}
