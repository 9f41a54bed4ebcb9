package com.quavenor.scala.collector

import java.io.{BufferedReader, FileInputStream, InputStreamReader, File}
import blade.Blade
import com.quavenor.interchange.collector.v1.CollectorMetric
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging
import input.LogFileInput

class RollingFileInput(bladeConfiguration: Blade, fileName: String) extends LogFileInput with Logging {
  val file = new File(fileName)

  override def getBladeConfiguration = bladeConfiguration
  override def name = fileName

  override def addMetrics(collectorMetric: CollectorMetric) {}

  // Feeds the file's lines into the pipeline forever, starting over from the top at end of file.
  override def safeRun {
    var reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))
    try {
      var line: String = null
      // Only an exception, such as a failed read or reopen, leaves this loop; the finally then
      // closes whichever reader is current.
      while (true) {
        reader.readLine() match {
          case null =>
            info("Reached end of file resetting")
            reader.close
            // Reopening starts again at the first line, which is sent at once in place of the
            // null; an empty file sends nothing and is reopened a second later.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))
            val first = reader.readLine()
            if (first != null) pipeline << first else Util.sleep(1000)
          case str => pipeline << str
        }
      }
    }
    finally {
      if (reader != null) {
        reader.close
      }
    }
  }
}
