package com.quavenor.util.scala

import java.util.concurrent.TimeUnit
import com.yammer.metrics.{Metrics => Registry}
import com.yammer.metrics.core.{CounterMetric, HistogramMetric, MeterMetric}
import com.yammer.metrics.reporting.JmxReporter

/**
 * Metrics in metrics-core's default registry, named after the class they are mixed into; the
 * heartbeat reports everything in that registry.
 */
trait Metrics {
  object metrics {
    private def owner = Metrics.this.getClass

    def meter(name: String, eventType: String, unit: TimeUnit) =
      new Metrics.Meter(Registry.newMeter(owner, name, eventType, unit))

    def histogram(name: String) = new Metrics.Histogram(Registry.newHistogram(owner, name))

    def counter(name: String) = new Metrics.Counter(Registry.newCounter(owner, name))
  }

  /** Runs f, timing it in the timer of that name. */
  def time[A](name: String)(f: => A): A = {
    val context = Registry.newTimer(getClass, name).time()
    try f finally context.stop()
  }
}

object Metrics {
  /** Takes Int, so a JMS Integer property converts. */
  class Meter(val metric: MeterMetric) {
    def mark(n: Int) { metric.mark(n) }
  }

  class Histogram(val metric: HistogramMetric) {
    def +=(value: Long) { metric.update(value) }
  }

  class Counter(val metric: CounterMetric) {
    def +=(n: Long) { metric.inc(n) }
    def -=(n: Long) { metric.dec(n) }
  }
}

/** Publishes the default registry's metrics as JMX beans. */
object MetricsReporter {
  def startReporter() { JmxReporter.startDefault(Registry.defaultRegistry()) }
}
