/*
 * Holds a wildcard blade's mutable settings, keeping its age limit in both days and milliseconds,
 * and builds a PersistedFileInfo that starts at offset zero from a FileInfo.
 */
package com.quavenor.scala.collector.blade.wildcard

import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import com.quavenor.scala.collector.input.ResumableLogFileInput

trait WildcardBladeConfiguration extends BladeConfigurationTrait {
  val ONE_DAY: Long = 24L * 60 * 60 * 1000
  var pathExp = ""
  var blacklist = ""
  var scanInterval = 1000
  var maxThreads = 10
  val _maxAge = new AtomicInteger(100 * 365)
  // 100 years
  private val _maxAgeInMilli: AtomicLong = new AtomicLong(36500L * ONE_DAY)
  var forceTail = false

  def createInput(fileInfo: PersistedFileInfo): ResumableLogFileInput

  def maxAge = _maxAge.get

  /**
   * Sets the days and the milliseconds together so that maxAgeInMilli stays in step; for example,
   * 2 days gives 2 * 86400000 = 172800000.
   */
  def maxAge_=(max: Int): Unit = {
    _maxAge.set(max)
    _maxAgeInMilli.set(max.toLong * ONE_DAY)
  }

  def maxAgeInMilli = _maxAgeInMilli.get()
}

class PersistedFileInfo(var fingerPrint: String, var name: String, var offset: Long, var fpBytesUsed: Int)

object PersistedFileInfo {
  /**
   * The offset starts at 0 rather than taking any position from the FileInfo.
   */
  def apply(f: FileInfo): PersistedFileInfo = new PersistedFileInfo(
      f.fingerPrint
    , f.name
    , 0L
    , f.fpBytes
  )
}
