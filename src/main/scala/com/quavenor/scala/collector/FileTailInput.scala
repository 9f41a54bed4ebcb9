package com.quavenor.scala.collector

import java.io._
import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import com.quavenor.util.Util

class FileTailInput(bladeConfiguration: BladeConfigurationTrait,
                    fileName: String, var readPointer : Long = 0) extends AbstractFileInput {

  prefix(fileName)

  val file = new File(fileName)
  var exitWhenEmpty = false

  def getBladeConfiguration = bladeConfiguration
  def name = fileName

  /**
   * Reopens the file, resuming at readPointer only when asked and when it is nonzero; otherwise
   * both pointers restart at 0.
   */
  def reset(toKnownPosition : Boolean): Int = {
    if (raf != null) {
      try {
        raf.close();
      } catch {
        case e: IOException => warn("During close of RandomAccessFile in read of tailed file '%s'", e)
      }
    }
    raf = new RandomAccessFile(file, "r")
    strBuf = null // a partial line read before is read again from the new position
    if (toKnownPosition && readPointer != 0) {
      raf.seek(readPointer);
      fileReadLen = readPointer
    } else {
      setReadPointer(0)
      fileReadLen = 0
    }
    readBuffer()
  }

  def safeRun {
    var first = true
    var doesntExist = false;
    while (running) {
      if (!file.exists()) {
        if (doesntExist) {
          info("Tailed file '%s' does not exist!", fileName);
        } else if (!first) {
          info("Tailed file '%s' has disappeared!", fileName);
          // A null handle makes the read branch reopen the file when it reappears; the old one is
          // closed first.
          if (raf != null) raf.close()
          raf = null
        }
        doesntExist = true
        // make sure we don't keep state on a previous incarnation of this
        // file
        setReadPointer(0)

        try {
          Thread.sleep(1000);
        } catch {
          case t : Throwable => error(t)
        }
      }
      if (file.exists()) {
        doesntExist = false
        val limit = file.length()
        // A file shorter than what was already read means it was truncated, so whatever remains in
        // the old handle is drained before restarting at 0.
        if (limit < fileReadLen) {
          synchronized {
          //file's been truncated!!
          //try and finish off reading the current file
            if (raf != null && reader != null) {
              try {
                var readResult = read(MaxLineSize, false)
                while (readResult._1 > 0) {
                  incReadPointer(readResult._1)
                  if (readResult._2 != null) {
                    pipeline << readResult._2
                  }
                  readResult = read()
                }
              } catch {
                case t : Throwable => warn(t, "Error while consuming from truncated file %s", name)
              }
            }
            reset(false)
            info("Tailed file '%s' has been truncated", fileName);
            Util.sleep(1000)
          }
        }
        // Buffered data may still be pending even when the length has not grown.
        if (limit > fileReadLen || (reader != null && reader.ready())) {
          // the first read of this run also reopens a restarted input at its restored position
          if (raf == null || first) {
            // Only that first read resumes at the saved position, however long the file waited to
            // grow; after a disappearance or truncation readPointer is already 0.
            reset(first)
            first = false
          }
          try {
            val readResult = read()
            incReadPointer(readResult._1)
            if (readResult._2 != null) {
              pipeline << readResult._2
            }
          } catch {
            case t: Throwable =>
              warn(t, "Error while reading file %s, sleeping for %d miliseconds before retrying", name,
                errorSleepTime);
              // Reopen at the last counted position, then back off before retrying.
              reset(true)
              Util.sleep(errorSleepTime)
          }
        } else if (exitWhenEmpty) {
          warn("Stopping to tail file!! I hope this is a test")
          running = false
        } else {
          Util.sleep(10)
        }
      }
    }
    info("Cleaned up, now exiting.");
  }
}
