package com.quavenor.util.scala.log

import java.io.{File, PrintWriter, StringWriter}
import java.util.logging.{FileHandler, Formatter, Level, LogRecord, Logger}

/**
 * Writes to logs/collector.log under the working directory through java.util.logging, never to
 * the console. The format is applied only when args are given, so a message without args may hold
 * a bare '%'.
 */
trait Logging {
  def debug(fmt: String, args: Any*) { logAt(Level.FINE, null, fmt, args) }
  def debug(t: Throwable, fmt: String, args: Any*) { logAt(Level.FINE, t, fmt, args) }

  def info(fmt: String, args: Any*) { logAt(Level.INFO, null, fmt, args) }
  def info(t: Throwable, fmt: String, args: Any*) { logAt(Level.INFO, t, fmt, args) }

  def warn(fmt: String, args: Any*) { logAt(Level.WARNING, null, fmt, args) }
  def warn(t: Throwable, fmt: String, args: Any*) { logAt(Level.WARNING, t, fmt, args) }
  def warn(t: Throwable) { logAt(Level.WARNING, t, String.valueOf(t), Nil) }

  def error(fmt: String, args: Any*) { logAt(Level.SEVERE, null, fmt, args) }
  def error(t: Throwable, fmt: String, args: Any*) { logAt(Level.SEVERE, t, fmt, args) }
  def error(t: Throwable) { logAt(Level.SEVERE, t, String.valueOf(t), Nil) }

  @volatile private var logPrefix: String = null

  /** Puts "[prefix] " before every message of this instance. */
  def prefix(prefix: String) { logPrefix = prefix }

  /** Puts "[prefix] " before every message logged by the calling thread, from any class. */
  def threadLocalPrefix(prefix: String) { Logging.prefix.set(prefix) }

  private def logAt(level: Level, t: Throwable, fmt: String, args: Seq[Any]) {
    if (Logging.logger.isLoggable(level)) {
      val msg = if (args.isEmpty) fmt else fmt.format(args: _*)
      val prefixes = Seq(Logging.prefix.get, logPrefix).filter(_ != null).map("[%s] ".format(_)).mkString
      Logging.logger.logp(level, getClass.getName, null, prefixes + msg, t)
    }
  }
}

object Logging {
  private val prefix = new ThreadLocal[String]

  /**
   * The root logger, so the libraries' java.util.logging output lands in the same file; its
   * console handler is removed.
   */
  private val logger = {
    val root = Logger.getLogger("")
    new File("logs").mkdirs()
    val handler = new FileHandler("logs/collector.log", true)
    handler.setFormatter(new Formatter {
      def format(r: LogRecord) = {
        val trace = new StringWriter
        if (r.getThrown != null) r.getThrown.printStackTrace(new PrintWriter(trace))
        "%tF %<tT.%<tL %s [%s] %s %s%n%s".format(r.getMillis, r.getLevel, Thread.currentThread.getName,
          r.getSourceClassName, r.getMessage, trace)
      }
    })
    root.getHandlers.foreach(root.removeHandler)
    root.addHandler(handler)
    root
  }
}
