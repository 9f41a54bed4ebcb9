/*
 * Feeds a fixed run of numbered strings into the input pipeline, optionally pausing after each, as
 * a synthetic generated input that adds no metrics.
 */
package com.quavenor.scala.collector

import com.quavenor.interchange.collector.v1.CollectorMetric
import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import com.quavenor.scala.collector.input.StringInput
import com.quavenor.util.Util
import java.util.UUID

class TheCountInput(maxCount: Int, postfix: String, sleepTime: Int = 1, bladeConfig: BladeConfigurationTrait = null) extends StringInput {

  val uniquePart = UUID.randomUUID().toString

  def name = "count %s %d times".format(postfix, maxCount)

  def addMetrics(collectorMetric: CollectorMetric) = {
    // noop
  }

  override def host = "localhost"

  def category = "generated"

  /**
   * withFilter re-checks running for each index, so once it turns false the remaining numbers are
   * skipped.
   */
  def safeRun {
    (0 until maxCount).withFilter(i=>running).foreach{i =>
        // With postfix "x" this emits "0-x", "1-x", up to maxCount-1.
        pipeline << "%d-%s".format(i, postfix)
      // A sleepTime of zero or less emits without pausing.
      if (sleepTime > 0) {
        Util.sleep(sleepTime)
      }
    }
  }

  def getBladeConfiguration: BladeConfigurationTrait = bladeConfig
}
