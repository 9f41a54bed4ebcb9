/*
 * Defines how a blade's inputs are started, stopped and replaced, and pushes metadata overrides
 * and metrics to each current input.
 */
package com.quavenor.scala.collector.blade

import com.quavenor.scala.collector.input.{MessageGroup, Input}
import com.quavenor.interchange.collector.v1.{CollectorMetadata, CollectorMetric}
import com.quavenor.util.scala.pipeline.Pipeline

trait BladeInputsHandler {
  var bladeId: Long = -1L
  var bladePipeline: Pipeline[MessageGroup] = null
  def start
  def stop(gracePeriod: Int)
  def handleInputs(inputs: Iterable[Input[_]], immediate: Boolean)
  def inputs: Iterable[Input[_]]
  /**
   * Each call reads inputs afresh, so only inputs present at call time receive the override.
   */
  def updateMetaData(cmd: CollectorMetadata) {
    inputs.foreach {
      _.overrideMetaData(cmd)
    }
  }
  def addMetrics(collectorMetric: CollectorMetric) {
    inputs.foreach (_.addMetrics(collectorMetric))
  }
}
