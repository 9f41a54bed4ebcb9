/*
 * Tails one local file by polling: safeRun compares the file's length with fileReadLen, opens a
 * RandomAccessFile when first needed, reads, advances the read pointer and forwards non-empty text
 * to the pipeline. The loop runs only while the input is running and not suspended. Suspend and
 * stop both set that flag, and start clears it.
 */
package com.quavenor.scala.collector.blade.wildcard

import java.io.{File, IOException, RandomAccessFile}
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.scala.collector.AbstractFileInput
import com.quavenor.scala.collector.input.ResumableLogFileInput
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging

class ControlledLocalFileInput(bladeConfiguration: WildcardBladeConfiguration, var fingerPrint: String, var fileName: String, var readPointer: Long, var fpBytesUsed: Int) extends AbstractFileInput with ResumableLogFileInput with Logging {
  this.prefix(fileName)
  private var file = new File(fileName)

  var seekNumber = 0

  private val _suspended = new AtomicBoolean(false)

  def getBladeConfiguration = bladeConfiguration

  override def readBuffer(): Int = {
    if (running) super.readBuffer()
    else -1
  }

  /**
   * Closes any previous handle, logging a close error only, then reopens at readPointer and sets
   * fileReadLen to that offset. With forceTail, the first open of a 4096-byte file moves both to
   * 4096, so only bytes appended later are read.
   */
  private def reset(first: Boolean): Int = {
    if (raf != null) {
      try {
        raf.close()
      } catch {
        case e: IOException => warn("During close of RandomAccessFile in read of tailed file '%s'", e)
      }
    }

    raf = new RandomAccessFile(file, "r")

    var currentLen: Long = readPointer
    // Only the first open of a forceTail input skips existing content: the read pointer jumps to
    // the current file length. Later reopens resume at readPointer.
    if (first && getBladeConfiguration.forceTail) {
      currentLen = raf.length
      setReadPointer(currentLen)
    }

    raf.seek(currentLen)
    fileReadLen = currentLen
    seekNumber += 1
    readBuffer
  }

  def name: String = fileName

  /**
   * Only the File used for the existence and length checks changes. An already open handle keeps
   * its old target.
   */
  def name_=(newName: String) {
    this.fileName = newName
    this.file = new File(this.fileName)
  }

  override def start {
    super.start
    _suspended.set(false)
  }

  override def suspend {
    _suspended.set(true)
  }

  override def suspended: Boolean = {
    _suspended.get()
  }

  override def stop {
    // Marking the input suspended also ends the safeRun loop.
    _suspended.set(true)
    super.stop
    if (raf != null) {
      try raf.close()
      catch {
        case t: Throwable => //Ignore any errors on close
      }
    }
    // Clearing raf makes the next safeRun open the file again through reset(true).
    raf = null
  }

  def safeRun {
    while (running && !_suspended.get()) {
      if (file.exists) {
        val limit: Long = file.length
        // Reads when the file grew past what was read, or when the reader still holds buffered
        // input.
        if (limit > fileReadLen || (reader != null && reader.ready())) {
          if (raf == null) {
            reset(true)
          }
          try {
            val readResult = read()
            incReadPointer(readResult._1)
            if (readResult._2 != null && !readResult._2.isEmpty)
              pipeline << readResult._2
          } catch {
            // A read failure does not end the loop. The pointer is left unchanged, and it retries
            // after errorSleepTime.
            case e: Throwable =>
              warn(e, "Error while reading file %s, sleeping for %d miliseconds before retrying", name, errorSleepTime)
              Util.sleep(errorSleepTime)
          }
        }
        else if (limit == fileReadLen) {
          Util.sleep(100)
        }
        else {
          Util.sleep(500)
        }
      } else {
        Util.sleep(500)
      }
    }
  }
}
