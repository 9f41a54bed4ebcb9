package com.quavenor.scala.collector.input

import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import java.util.regex.Pattern
import scala.collection.mutable.ListBuffer
import MultilineTrainer.Prefix
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.scala.Metrics
import java.util.concurrent.locks.ReentrantLock
import java.util.{TimerTask, Timer}

object MultilineConstants {
  // Timer heartbeat time (ms)
  val HEARTBEAT_TIME = 1000
  // Number of timeouts to wait before we decide the paused file is done
  val PAUSED_FILE_HEARBEAT_TIMEOUT_COUNT = 5
  // Number of heartbeat timeouts to wait for the trainer
  val TRAINER_HEARBEAT_TIMEOUT_COUNT = 30
}

abstract class MultilineReader(
  val generateEvent: (Seq[String]) => Unit,
  var pausedFileTimer: HeartbeatTimer = null,
  name: String
) extends Metrics with ModuleConfiguration with Logging {

  private var _bufferedLines = new ListBuffer[String]()
  private var _buffering = false

  protected[input] var maxLinesInBuffer = config.getInt("multiline.maxLines", 2000)

  //
  // When tailing a file, we will not know when a multiline event is done until we get another line
  // which starts a multiline event. However, if we're tailing a file, it's going to potentially be
  // a long time before we get any more data in the file.
  //
  // In order to send the multiline event we're working on, even though we haven't seen a new valid
  // first line of a multiline event, we assume that if we don't get any data for a period of time
  // then we can just send the log data we have.
  //
  if (pausedFileTimer == null) {
    // The timer ticks every HEARTBEAT_TIME (1000 ms). With a count of 5, about 5 s without process
    // calling resetTimer flushes the buffer. The daemon thread does not hold the JVM open.
    pausedFileTimer = new HeartbeatTimer(MultilineConstants.PAUSED_FILE_HEARBEAT_TIMEOUT_COUNT, sendBufferedEvents) {
      private val _timer = new Timer("Paused File: %s".format(name), true)

      override def cancel {
        _timer.cancel()
      }

      _timer.schedule(new TimerTask {
        override def run() {
          heartbeatOccurred
        }
      }, MultilineConstants.HEARTBEAT_TIME, MultilineConstants.HEARTBEAT_TIME)
    }
  }

  val _lock = new ReentrantLock()

  def stop {
    if (pausedFileTimer != null) {
      pausedFileTimer.cancel
    }
  }

  def isStartLine(line: String, fingerprint: String = null): Boolean

  def sendBufferedEvents {
    _lock.lock()
    try {
      if (!_bufferedLines.isEmpty) {
        this.generateEvent(_bufferedLines)
        // Swap in a new buffer instead of clearing it, so the Seq handed to generateEvent is not
        // changed by later appends.
        _bufferedLines = new ListBuffer[String]()
      }
    } finally {
      _lock.unlock()
    }
  }

  def process(line: String, fingerprint: String = null) {
    pausedFileTimer.resetTimer

    if (isStartLine(line, fingerprint)) {
      if (_buffering) {
        _lock.lock()
        try {
          // Safe under the held lock because ReentrantLock lets the same thread lock again inside
          // sendBufferedEvents. The timer thread takes the same lock to flush.
          sendBufferedEvents
          _bufferedLines.append(line)
        } finally {
          _lock.unlock()
        }
      } else {
        _lock.lock()
        try {
          _buffering = true
          _bufferedLines = new ListBuffer[String]
          _bufferedLines.append(line)
        } finally {
          _lock.unlock()
        }
      }
    } else {
      // Lines arriving before any start line are still kept, and are sent by the next flush.
      _lock.lock()
      try {
        // Flush before appending, so no event exceeds maxLinesInBuffer lines. The lines that
        // follow start a buffer with no start line.
        if (_bufferedLines.size == this.maxLinesInBuffer) {
          warn("Max number of lines (%d) in buffer, sending current buffer contents", this.maxLinesInBuffer)
          sendBufferedEvents
        }

        _bufferedLines.append(line)
      } finally {
        _lock.unlock()
      }
    }
  }
}

class RegexpMultilineHandler(
  regexpStr: String,
  generateEvent: (Seq[String]) => Unit,
  name: String
)
    extends MultilineReader(generateEvent = generateEvent, name = name) {

  val regexp = Pattern.compile(regexpStr)

  def isStartLine(line: String, fingerprint: String = null) =
    regexp.matcher(line).matches
}

class PatternMultilineHandler(
    bladeConfiguration: BladeConfigurationTrait,
    generateEvent: (Seq[String]) => Unit,
    input: MultiLineStringInput)
  extends MultilineReader(generateEvent = generateEvent, name = input.name) {

  private val _trainer =
    new MultilineTrainer(bladeConfiguration.trainingSetSize) {
      override def trainingComplete(bufferedEvents: Seq[String], prefixes: Seq[MultilineTrainer.Prefix]) {
        // Set trainedPrefix first, since the replay below goes through isStartLine.
        this.trainingChanged(prefixes)

        bufferedEvents.foreach(PatternMultilineHandler.this.process(_))
      }

      override def trainingChanged(prefixes: Seq[Prefix]) {
        // With no prefixes, the input stays in training and nothing is saved.
        if (!prefixes.isEmpty) {
          input.isInTraining = false
          input.trainedPrefix = prefixes(0).value

          info("Training prefix changed for file %s with trainedPrefix %s".format(input.name, input.trainedPrefix))

          bladeConfiguration.requestSave
        }
      }
    }

  override def stop {
    super.stop

    if (_trainer != null) {
      _trainer.stop
    }
  }

  override def process(line: String, fingerprint: String) {
    // The trainer's lock keeps its timer from finishing training between these two calls.
    _trainer._lock.lock()
    try {
      // Read before the trainer sees the line, so a line taken during training is not also passed
      // on here.
      val inTraining = _trainer.isInTraining
      val fp = _trainer.process(line)

      if (!inTraining) {
        super.process(line, fp)
      }
    } finally {
      _trainer._lock.unlock()
    }
  }

  def isStartLine(line: String, fingerprint: String = null) = {
    val fp = if (fingerprint != null) fingerprint else MultilineTrainer.makeFingerprint(line)
    fp.startsWith(input.trainedPrefix)
  }
}
