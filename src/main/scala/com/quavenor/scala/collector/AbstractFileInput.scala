package com.quavenor.scala.collector

import java.io._
import java.util.concurrent.atomic.AtomicReference

import com.quavenor.interchange.collector.v1.CollectorMetric
import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import com.quavenor.scala.collector.input.LogFileInput
import com.quavenor.util.scala.log.Logging

trait AbstractFileInput extends LogFileInput
with Logging {
  var readPointer: Long
  /**
   * fileReadLen is the offset for the next raw read, while readPointer only advances by consumed
   * lines.
   */
  var fileReadLen: Long = readPointer
  _currentPosition = readPointer.toString
  var bufferSize: Int = 100 * 1024
  val MaxLineSize = 1024 * 1024
  val errorSleepTime = 1 * 1000

  private val _raf = new AtomicReference[RandomAccessFile](null)

  def raf = _raf.get
  def raf_= (rf: RandomAccessFile) = _raf.set(rf)

  var reader: Reader = null
  var strBuf: StringBuilder = null

  throttlePerMsgNum = 80

  def getBladeConfiguration: BladeConfigurationTrait

  override def getPositionToStore = readPointer.toString
  override def currentPosition: String = if (_currentPosition == null) "0" else _currentPosition
  override def restoreLastStoredPosition(pos: String) {
    readPointer = pos.toLong
    fileReadLen = readPointer
    _currentPosition = pos
  }

  /**
   * Returns (bytes consumed including terminators, line), or (terminators seen, null) when no full
   * line was read. For "abc\r\n" the first call gives (4, "abc"); the next reads the '\n' alone
   * and gives (1, ""), since each '\r' or '\n' ends a line.
   */
  def read(maxSize: Int = MaxLineSize, loadMore: Boolean = true): (Int, String) = {
    var lfNum = 0
    var result: String = null

    if (strBuf == null) {strBuf = new StringBuilder(1024)}

    // we're going to break it out of the loop, once we read a full line
    var c: Int = 0
    var go = true
    while (go) {
      c = reader.read
      // When the decoded buffer runs out, refill it once from the file and retry the read.
      if (c < 0 && loadMore && readBuffer() >= 0) {
        c = reader.read
      }
      if (c >= 0) {
        if (c == '\r' || c == '\n') {
          lfNum = lfNum + 1
          result = strBuf.toString
          strBuf = null
        }
        else {
          // A line longer than maxSize is split: the first maxSize bytes come back with no
          // terminator counted, and the current byte starts the next piece.
          if (strBuf.length == maxSize) {
            result = strBuf.toString
            strBuf = new StringBuilder
          }
          strBuf.append(c.toChar)
        }
      }
      go = c >= 0 && result == null && running
    }
    // Once stopped, a line already read is dropped and only the terminator count is returned.
    if (result != null && running) {
      //each char holds one byte read from the file, so the count is exact and the line is
      //decoded as UTF-8 only once it is whole
      (result.length + lfNum, new String(result.getBytes("ISO-8859-1"), "UTF-8"))
    } else {
      (lfNum, null)
    }
  }

  def readBuffer(): Int = {
    val actualFilePointer = raf.getFilePointer
    // Something else may have moved the shared file pointer, so reads resume from fileReadLen.
    if (actualFilePointer != fileReadLen) {
      warn("Actual file pointer " + actualFilePointer + " is different from expected " + fileReadLen)
      raf.seek(fileReadLen)
    }
    val buffer = new Array[Byte](bufferSize)
    val actual = raf.read(buffer)
    //the buffer holds raw bytes from the file, one char per byte, so that a character split
    //between two buffers is joined again in read
    reader = new InputStreamReader(new ByteArrayInputStream(buffer, 0, actual), "ISO-8859-1")
    fileReadLen = raf.getFilePointer

    actual
  }

  /**
   * Default implementation does not add anything in particular to metrics, but
   * this method is provided to be used by subclasses if needed.
   */
  def addMetrics(collectorMetric: CollectorMetric) {

  }

  protected def incReadPointer(delta: Long) {
    readPointer += delta
  }

  protected def setReadPointer(newVal: Long) {
    readPointer = newVal
  }
}
