/*
 * Limits the rate at which message piles pass this pipeline stage to a configured maximum of
 * events per second. Before forwarding a pile, it sleeps whenever the running count is ahead of
 * schedule. The two counters carry state across calls and reset every 15 seconds.
 */
package com.quavenor.scala.collector

import com.quavenor.util.scala.pipeline.{Wire, Processor}
import com.quavenor.interchange.collector.v1.CollectorMessagePile
import org.apache.commons.configuration.Configuration
import com.quavenor.util.scala.log.Logging

class MessageThrottler(configuration: Configuration)
    extends Processor[CollectorMessagePile, CollectorMessagePile] with Logging {

  var eventsSentInCurrentBatch = 0L
  var currentBatchStartsAt = 0L
  val resetFrequency = 15 * 1000L

  override def process(in: Wire[CollectorMessagePile], pile: CollectorMessagePile, outs: Seq[Wire[CollectorMessagePile]]) {
    // Read on every call, so a configuration change applies to the next pile; a missing key (-1)
    // or 0 disables throttling.
    val eps = configuration.getInt("collector.pipeline.maxEps", -1)
    if (eps > 0) {
      // Start a new batch once the reset window has passed or the counter grows too large
      if (System.currentTimeMillis() - currentBatchStartsAt > resetFrequency ||
          eventsSentInCurrentBatch > 1000000L) {
        currentBatchStartsAt = System.currentTimeMillis()
        eventsSentInCurrentBatch = 0L
      }
      if (eventsSentInCurrentBatch > 0L) {
        // Example: at eps 1000, 3000 events sent means 3000 ms expected; if only 1200 ms have
        // passed, it sleeps 1800 ms. Gaps of 100 ms or less are ignored.
        val expectedTimeElapsedBasedOnEPS = eventsSentInCurrentBatch * 1000L / eps
        val actualTimeElapsedBasedOnEPS = System.currentTimeMillis() - currentBatchStartsAt
        val sleepTime = expectedTimeElapsedBasedOnEPS - actualTimeElapsedBasedOnEPS
        if (sleepTime > 100L) {
          debug("Sleeping for " + sleepTime + " millis.")
          try {
            Thread.sleep(sleepTime)
          } catch {
            // the interrupt is kept for the caller, which is being shut down
            case e: InterruptedException => Thread.currentThread.interrupt()
          }
        }
      }
    }
    send(pile)
    if (eps > 0) {
      // The count is updated after sending, so a pile's size delays the next pile rather than
      // itself.
      eventsSentInCurrentBatch = eventsSentInCurrentBatch + pile.messages.size()
    }
  }
}
