package com.quavenor.scala.collector

import com.quavenor.interchange.collector.v1.CollectorMetric
import com.quavenor.util.Util
import com.quavenor.scala.collector.input.LogFileInput
import java.io.{FileInputStream, InputStreamReader, BufferedReader, File}
import com.quavenor.scala.collector.blade.Blade

/**
 * Implements very simple file input, which feeds each line of the file
 * into its pipeline with the << operator.
 */
class FileInput(bladeConfiguration: Blade, val fileName: String, val sleepTime: Long) extends LogFileInput {
  val file = new File(fileName)

  def getBladeConfiguration = bladeConfiguration
  def name = fileName

  def addMetrics(collectorMetric: CollectorMetric) {

  }
  
  /** Reads the file once, or again every sleepTime ms while running if that is positive. */
  def safeRun { do readOnce() while (sleepTime > 0 && running) }

  /**
   * Each call rereads the file from the start in the platform default charset. It stops at end of
   * file or stop, then sleeps sleepTime ms if that is positive.
   */
  def readOnce() {
    val reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))
    try {
      var line: String = null
      do {
        line = reader.readLine

        if (line != null && running) {
          pipeline << line
        }
      } while (line != null && running)

      if (sleepTime > 0 && running) {
        Util.sleepQuietly(sleepTime)
      }
    } finally {
      // The reader is closed even when the pipeline throws.
      if (reader != null) reader.close()
    }
  }
}
