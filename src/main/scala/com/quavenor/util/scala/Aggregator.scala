package com.quavenor.util.scala

import java.util.{Timer, TimerTask}
import com.quavenor.util.scala.log.Logging

/**
 * Adds items into an output made by create; add tells how many units an item added. The output
 * goes to send once it holds maxCount units, and on every tick of a windowMillis timer if it holds
 * any. Sending happens under the lock, so outputs leave in order.
 */
class Aggregator[I, O](windowMillis: Long, maxCount: Int, name: String, outName: String,
                       add: (I, O) => Int, create: => O, send: O => Unit) extends Logging {
  private var current = create
  private var count = 0

  private val timer = new Timer("%s to %s Aggregator".format(name, outName), true)
  timer.schedule(new TimerTask {
    def run() {
      try flush() catch { case t: Throwable => warn(t, "Error sending %s", outName) }
    }
  }, windowMillis, windowMillis)

  def in(item: I): Unit = synchronized {
    count += add(item, current)
    if (count >= maxCount) flush()
  }

  def flush(): Unit = synchronized {
    if (count > 0) {
      val out = current
      current = create
      count = 0
      send(out)
    }
  }

  /** Ends the timer and sends what is held. */
  def stop() {
    timer.cancel()
    flush()
  }
}
