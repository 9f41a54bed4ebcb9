package com.quavenor.util.scala.lifecycle

import com.quavenor.util.scala.log.Logging

/** A Runnable whose failures are logged instead of ending the thread with a trace on the console. */
trait SafeRunnable extends Runnable with Logging {
  def safeRun()

  def run() {
    try safeRun() catch { case t: Throwable => error(t, "Uncaught exception in %s", this) }
  }
}
