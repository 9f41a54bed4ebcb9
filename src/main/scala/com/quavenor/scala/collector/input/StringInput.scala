/*
 * Input traits for string sources. Multiline inputs keep a training flag and a learned prefix in
 * atomic holders, so updates are visible across threads, and they build their boundary detector
 * from the blade configuration and themselves.
 */
package com.quavenor.scala.collector.input

import java.util.concurrent.atomic.{AtomicReference, AtomicBoolean}
import com.quavenor.util.scala.pipeline.Processor
import com.quavenor.scala.collector.input.processor.StringToMessageConverter

trait StringInput extends Input[String] {

  def makeConverter = new StringToMessageConverter

}

trait MultiLineStringInput extends StringInput {

  /**
   * Training starts as true and the prefix starts empty until a setter replaces them.
   */
  private val _isInTraining = new AtomicBoolean(true)
  private val _trainedPrefix = new AtomicReference("")

  def isInTraining = _isInTraining.get
  def isInTraining_=(inTraining:Boolean) = _isInTraining.set(inTraining)

  def trainedPrefix = _trainedPrefix.get
  def trainedPrefix_=(prefix:String) = _trainedPrefix.set(prefix)

  override def makeBoundaryDetector: Processor[String, MessageUnit[String]] = new MultiLineStringBoundaryDetector(getBladeConfiguration, this)
}

trait LogFileInput extends MultiLineStringInput {

  def category = "logfile"
}

trait ResumableLogFileInput extends LogFileInput {

  var readPointer : Long

  var fingerPrint : String

  var fpBytesUsed: Int

  def name_=(newName : String)

  def suspend

  def suspended : Boolean

}
