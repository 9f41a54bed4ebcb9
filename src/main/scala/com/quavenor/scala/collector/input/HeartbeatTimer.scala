package com.quavenor.scala.collector.input

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts heartbeats and calls timerExpired once expireCount of them have occurred
 * since the last reset.
 *
 * @param expireCount number of heartbeats after which the timer expires
 * @param timerExpired function that will be called on heartbeat timeout
 */
class HeartbeatTimer(expireCount: Int, timerExpired: => Unit) {
  var _heartbeatCount = new AtomicInteger(0)

  def resetTimer = _heartbeatCount.set(0)

  def heartbeatOccurred: Unit = {
    // The count resets before the callback, so with expireCount 3 it fires on heartbeats 3, 6, 9.
    if(_heartbeatCount.incrementAndGet() >= expireCount) {
      _heartbeatCount.set(0)
      timerExpired
    }
  }

  def cancel:Unit = {

  }
}
