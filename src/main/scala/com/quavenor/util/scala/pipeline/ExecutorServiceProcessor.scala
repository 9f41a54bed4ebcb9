package com.quavenor.util.scala.pipeline

import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.lifecycle.SafeRunnable

/**
 * Sends each item on from a thread of its own pool, so the caller goes back at once; when the
 * queue is full and every thread busy, the caller sends it itself.
 */
class ExecutorServiceProcessor[T](queueSize: Int, minThreads: Int, maxThreads: Int, keepAliveMillis: Long,
                                  name: String, daemon: Boolean) extends Processor[T, T] {
  val threadPool = new ManagedThreadPool(queueSize, minThreads, maxThreads, keepAliveMillis, name, daemon)

  def process(in: Wire[T], item: T, outs: Seq[Wire[T]]) {
    threadPool.getExecutorService.execute(new SafeRunnable {
      def safeRun() { send(outs, item) }
    })
  }
}
