package com.quavenor.util

object Util {
  def noop() {}

  /** Lets an InterruptedException through to the caller. */
  def sleep(millis: Long) { Thread.sleep(millis) }

  /** Returns early, without an exception, when interrupted. */
  def sleepQuietly(millis: Long) {
    try Thread.sleep(millis) catch { case _: InterruptedException => }
  }

  def asString(bytes: Array[Byte], encoding: String) = new String(bytes, encoding)
}
