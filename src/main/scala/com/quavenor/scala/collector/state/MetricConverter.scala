/*
 * Flattens a map of Yammer metrics into a CollectorMetric record by turning each metric's
 * statistics into named entries. convertMap first makes sure the record's long, double and string
 * lists exist. It then picks a convert overload by the metric's runtime type. Each overload
 * appends one entry per statistic, named through getName so the entry carries its group, type,
 * name and attribute. The longMetric, doubleMetric and stringMetric builders create those entries.
 */
package com.quavenor.scala.collector.state

import com.quavenor.interchange.collector.v1._
import com.yammer.metrics.core._
import org.digitalresearch.avrox.util.ListArray

object MetricConverter {
  /**
   * Appends to whatever dest already holds, because lists are created only when null and never
   * cleared, so converting twice into one record repeats entries. A Metric of any type other than
   * the four matched fails with a MatchError.
   */
  def convertMap(metricMap: scala.collection.mutable.Map[MetricName, Metric], dest: CollectorMetric) {
    initialize(dest)

    metricMap.foreach(tuple => tuple match {
      case (metricName, metric) => metric match {
        case mm: MeterMetric => convert(metricName, mm, dest)
        case timerMetric: TimerMetric => convert(metricName, timerMetric, dest)
        case histogram: HistogramMetric => convert(metricName, histogram, dest)
        case counter: CounterMetric => convert(metricName, counter, dest)
      }
    })
  }

  /**
   * For a meter, the event type becomes a string entry, the count a long entry, and the four rates
   * double entries.
   */
  def convert(metricName: MetricName, meter: MeterMetric, dest: CollectorMetric) {
    dest.stringMetrics.add(stringMetric(getName(metricName, "eventType"), meter.eventType))

    dest.longMetrics.add(longMetric(getName(metricName, "count"), meter.count))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "fifteenMinuteRate"), meter.fifteenMinuteRate))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "fiveMinuteRate"), meter.fiveMinuteRate))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "oneMinuteRate"), meter.oneMinuteRate))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "meanRate"), meter.meanRate))
  }

  def convert(metricName: MetricName, histogram: HistogramMetric, dest: CollectorMetric) {
    dest.longMetrics.add(longMetric(getName(metricName, "count"), histogram.count))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "min"), histogram.min))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "max"), histogram.max))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "mean"), histogram.mean))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "stdDev"), histogram.stdDev))

    // The returned values follow the order asked for here, so index 0 is the 0.5 quantile and
    // index 5 the 0.999 quantile; changing this list means changing the six indices below.
    val percentiles = histogram.percentiles(0.5, 0.75, 0.95, 0.98, 0.99, 0.999)
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "50thPercentile"), percentiles(0)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "75thPercentile"), percentiles(1)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "95thPercentile"), percentiles(2)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "98thPercentile"), percentiles(3)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "99thPercentile"), percentiles(4)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "999thPercentile"), percentiles(5)))
  }

  /**
   * Emits the same count, summary and six percentile entries as the histogram overload, then the
   * meter-style event type and rates, so a timer yields 16 entries.
   */
  def convert(metricName: MetricName, timer: TimerMetric, dest: CollectorMetric) {
    dest.longMetrics.add(longMetric(getName(metricName, "count"), timer.count))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "min"), timer.min))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "max"), timer.max))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "mean"), timer.mean))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "stdDev"), timer.stdDev))

    val percentiles = timer.percentiles(0.5, 0.75, 0.95, 0.98, 0.99, 0.999)
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "50thPercentile"), percentiles(0)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "75thPercentile"), percentiles(1)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "95thPercentile"), percentiles(2)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "98thPercentile"), percentiles(3)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "99thPercentile"), percentiles(4)))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "999thPercentile"), percentiles(5)))

    dest.stringMetrics.add(stringMetric(getName(metricName, "eventType"), timer.eventType))

    dest.doubleMetrics.add(doubleMetric(getName(metricName, "fifteenMinuteRate"), timer.fifteenMinuteRate))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "fiveMinuteRate"), timer.fiveMinuteRate))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "oneMinuteRate"), timer.oneMinuteRate))
    dest.doubleMetrics.add(doubleMetric(getName(metricName, "meanRate"), timer.meanRate))
  }

  /**
   * A counter contributes a single long entry with the count attribute.
   */
  def convert(metricName: MetricName, counter: CounterMetric, dest: CollectorMetric) {
    dest.longMetrics.add(longMetric(getName(metricName, "count"), counter.count))
  }

  /**
   * The convert overloads append to these lists without checking for null, so this must run first,
   * as convertMap does. Lists that already exist are kept as they are.
   */
  def initialize(dest: CollectorMetric) {
    if(dest.longMetrics == null) dest.longMetrics = new ListArray(IdWithLongMetric.SCHEMA$)
    if(dest.doubleMetrics == null) dest.doubleMetrics = new ListArray(IdWithDoubleMetric.SCHEMA$)
    if(dest.stringMetrics == null) dest.stringMetrics = new ListArray(IdWithStringMetric.SCHEMA$)
  }

  /**
   * Example: group "web", type "Handler", name "requests" and attribute "count" give
   * "web.Handler_requests_count".
   */
  def getName(metricName: MetricName, attribute: String) : String = {
    "%s.%s_%s_%s".format(metricName.getGroup, metricName.getType, metricName.getName, attribute)
  }

  /**
   * The id defaults to 0, and no call in this object passes another.
   */
  def longMetric(name: String, value: Long, id: Long = 0 ) : IdWithLongMetric = {
    val metric = new IdWithLongMetric()
    metric.metricName = name
    metric.value = value
    metric.id = id
    return metric
  }

  def doubleMetric(name: String, value: Double, id: Long = 0) : IdWithDoubleMetric = {
    val metric = new IdWithDoubleMetric()
    metric.metricName = name
    metric.value = value
    metric.id = id
    return metric
  }

  def stringMetric(name: String, value: String, id: Long = 0) : IdWithStringMetric = {
    val metric = new IdWithStringMetric()
    metric.metricName = name
    metric.value = value
    metric.id = id
    return metric
  }
}
