/*
 * Turns incoming strings into MessageUnit values. When multiline processing is enabled, a handler
 * chosen by the auto-matching setting receives each line and calls back generateEvent, which joins
 * the grouped lines with newlines and sends them with their count. Otherwise each string goes out
 * alone with a count of one.
 */
package com.quavenor.scala.collector.input

import com.quavenor.util.scala.pipeline.{Wire, Processor}
import com.quavenor.scala.collector.blade.BladeConfigurationTrait

class MultiLineStringBoundaryDetector(bladeConfiguration: BladeConfigurationTrait, input: MultiLineStringInput) extends SingleUnitBoundaryDetector[String] {

  protected[collector] var multiLineReader: MultilineReader = if (bladeConfiguration.multilineProcessingEnabled) {
    if (bladeConfiguration.useAutolineMatching) {
      new PatternMultilineHandler(bladeConfiguration, generateEvent, input)
    } else {
      new RegexpMultilineHandler(bladeConfiguration.manualPrefixRegexp, generateEvent, input.name)
    }
  } else {
    null
  }

  /**
   * Example: grouped lines a and b are sent as one unit "a\nb" with a count of 2.
   */
  def generateEvent(eventData: Seq[String]) {
    send(MessageUnit(eventData.mkString("\n"), eventData.size))
  }

  override def process(in: Wire[String], s: String, outs: Seq[Wire[MessageUnit[String]]]) =
    if (multiLineReader == null) {
      super.process(in, s, outs)
    } else {
      multiLineReader.process(s)
    }

  override def stop {
    if (null != multiLineReader) {
      multiLineReader.stop
    }
  }
}

class SingleUnitBoundaryDetector[T] extends Processor[T, MessageUnit[T]] {
  override def process(in: Wire[T], s: T, outs: Seq[Wire[MessageUnit[T]]]) {
    send(MessageUnit(s, 1))
  }
}
