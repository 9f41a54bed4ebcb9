package com.quavenor.scala.collector.input

import java.util.{Timer, TimerTask}
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import com.quavenor.collector.LogLexer
import org.antlr.runtime.{ANTLRStringStream, Token}

import scala.collection.mutable.ListBuffer

/*todo There is an implicit assumption here that people care about distinct prefixes. The caller needs to set the algo loose on the multiline message slice as follows:
"""MSG
   DETAILS
   ERROR""" => MSG

while some people may care about this:

"""MSG
   DETAILS
   ERROR""" =>MSG, DETAILS, ERROR
*/

object MultilineTrainer {

  trait WeightingFunction {
    def applyWeight(value: Double): Double
  }

  val INVALID_FINGERPRINT = "__invalid__"

  case class Prefix(var numHits: Int = 0, var value: String, val isFirstLine: Boolean) {
    val functions = ListBuffer[WeightingFunction](SpecialCharacter(this))
    if (isFirstLine) {
      functions.append(FirstLine())
    }

    if (value.startsWith("W")) {
      functions.append(WhitespacePrefix())
    }

    /**
     * Starts at 100 and multiplies by each factor, e.g. a first-line prefix with a special
     * character gives 100 * 1.25 * 2 = 250.
     */
    def getWeight: Double = {
      var weight: Double = 100
      functions.foreach(f => {
        weight = f.applyWeight(weight)
      })
      weight
    }

    def normalizeHits: Int = {
      // Integer division: a whitespace-led prefix needs 16 hits to count as 1, so 10 hits
      // normalize to 0.
      val weight = if (value.startsWith("W")) numHits / 16 else numHits // todo get aggressive.
      if (isFirstLine) {
        // Shift by 5 multiplies by 32, e.g. 3 hits become 96.
        weight << 5 // If this was the firstline once, it has massive weight. todo use a boost function
      } else {
        weight
      }
    }

    override def toString: String = value + "--" + numHits + "(" + normalizeHits + ")"
  }

  private val _defaultFunctionWeights = Map("FirstLine" -> 2.0, "WhitespacePrefix" -> .1, "SpecialCharacter" -> 1.25)

  /**
   * Throws NoSuchElementException for a name missing from the map.
   */
  def getWeight(functionType: String) = _defaultFunctionWeights.get(functionType).get

  case class FirstLine() extends WeightingFunction {
    override def applyWeight(value: Double): Double = {
      value * getWeight("FirstLine")
    }
  }

  case class WhitespacePrefix() extends WeightingFunction {
    override def applyWeight(value: Double): Double = {
      value * getWeight("WhitespacePrefix")
    }
  }

  case class SpecialCharacter(val node: Prefix) extends WeightingFunction {
    override def applyWeight(value: Double): Double = {
      // Counts characters other than the letter, digit and whitespace classes.
      val numSpecial = node.value.count(c => c != '0' && c != 'A' && c != 'W') // todo include numbers and whitespace?
      if (numSpecial == 0) {
        value
      } else {
        value * getWeight("SpecialCharacter")
      }
    }
  }

  /**
   * Letters become "A", digits "0", whitespace "W" and other tokens stay as-is, e.g. "ab 12:"
   * gives "AW0:".
   */
  def makeFingerprint(line: String): String = {
    val lexer = new LogLexer(new ANTLRStringStream(line))
    val fingerprint = new StringBuilder(256)
    while (true) {
      val token: Token = try {
        lexer.nextToken()
      } catch {
        case e: Exception => {
          println("unrecognizable char %s".format(e.getMessage))
          // A lexer failure yields the marker, which addFingerprint ignores.
          return INVALID_FINGERPRINT
        }
      }

      if (token.getType == Token.EOF) {
        return fingerprint.toString
      }
      if (token.getType() == LogLexer.LETTERS) {
        fingerprint.append("A")
      } else if (token.getType() == LogLexer.DIGITS || token.getType() == LogLexer.DIGIT) {
        //todo all numbers appear to be DIGITS why not use those instead?
        fingerprint.append("0")
      } else if (token.getType() == LogLexer.WSS) {
        fingerprint.append("W")
      } else {
        if (token.getText.length > 1) {
          error("Token length > 1 for " + token.getText)
        }
        fingerprint.append(token.getText) //todo why use token text when whitespace, etc use internal representation?
      }
    }
    fingerprint.toString
  }
}

abstract class MultilineTrainer(val numTrainingLines: Int = 1000, var _trainingTimer: HeartbeatTimer = null) {
  // These should move out of the trainer and into a common 'context'
  def trainingComplete(bufferedEvents: Seq[String], prefixes: Seq[MultilineTrainer.Prefix])

  def trainingChanged(prefixes: Seq[MultilineTrainer.Prefix])

  /**
   * Sorts by normalized hits, highest first; weight breaks ties.
   */
  private val prefixOrdering = (one: MultilineTrainer.Prefix, two: MultilineTrainer.Prefix) => if (one.normalizeHits == two.normalizeHits) {
    one.getWeight > two.getWeight
  } else {
    one.normalizeHits > two.normalizeHits
  }

  private val prefixes = ListBuffer[MultilineTrainer.Prefix]()
  private var _prefixChanged = false
  private val _isInTraining = new AtomicBoolean(true)
  val _lock = new ReentrantLock()

  // Default timer: heartbeats come from a daemon timer, expiry finishes training
  if (_trainingTimer == null && isInTraining) {
    _trainingTimer = new HeartbeatTimer(MultilineConstants.TRAINER_HEARBEAT_TIMEOUT_COUNT, finishTraining) {
      // Daemon thread, so a pending timer does not keep the JVM running.
      private val _timer = new Timer("Trainer Timer", true)

      override def cancel {
        _timer.cancel()
      }

      _timer.schedule(new TimerTask {
        def run() {
          heartbeatOccurred
        }
      }, MultilineConstants.HEARTBEAT_TIME, MultilineConstants.HEARTBEAT_TIME)
    }
  }
  private val _bufferedEvents = new ListBuffer[String]()

  def isInTraining: Boolean = _isInTraining.get()

  private var lineCounter = 0

  def stop {
    if (_trainingTimer != null) {
      _trainingTimer.cancel
    }
    _bufferedEvents.clear()
    prefixes.clear()
  }

  private def findCommonMatch(left: String, right: String, startIndex: Int): Int = {
    var index = startIndex
    while (index < left.length && index < right.length) {
      if (left.charAt(index) != right.charAt(index)) {
        return index
      }
      index = index + 1
    }
    index
  }

  private def addFingerprint(fingerprint: String, line: String) {
    if (fingerprint == MultilineTrainer.INVALID_FINGERPRINT) {
      return
    }
    var bestMatch: (Int, MultilineTrainer.Prefix) = null
    prefixes.foreach {
      c =>
        val matchIndex = findCommonMatch(c.value, fingerprint, 0)
        // A match must share at least two leading fingerprint characters, or be the whole of both;
        // the longest match wins and ties keep the earlier prefix.
        if ((matchIndex > 1 || c.value == fingerprint) && (bestMatch == null || matchIndex > bestMatch._1)) {
          bestMatch = (matchIndex, c)
        }
    }

    if (bestMatch == null) {
      // Only the very first prefix created is marked as a first line.
      prefixes.append(MultilineTrainer.Prefix(1, fingerprint, prefixes.isEmpty))
      _prefixChanged = true
    } else {
      bestMatch._2.numHits = bestMatch._2.numHits + 1
      if (bestMatch._2.value != fingerprint.substring(0, bestMatch._1)) {
        _prefixChanged = true
      }
      // Shrinks the prefix to the shared part, e.g. prefix "A0W:" and fingerprint "A0A" leave
      // "A0".
      bestMatch._2.value = fingerprint.substring(0, bestMatch._1)
    }
  }

  def finishTraining {
    if (_trainingTimer != null) {
      _trainingTimer.cancel
    }
    _lock.lock()
    try {
      // The timer and the reader may both finish training; only the first completes it.
      if (_isInTraining.getAndSet(false)) {
        // Cleared because trainingComplete already receives the current prefixes.
        _prefixChanged = false
        trainingComplete(_bufferedEvents, prefixes.sortWith(prefixOrdering))
        _bufferedEvents.clear()
      }
    } finally {
      _lock.unlock()
    }
  }

  def process(line: String): String = {
    val fingerprint = MultilineTrainer.makeFingerprint(line)
    // Held against finishTraining on the timer thread, which reads the buffer and prefixes.
    _lock.lock()
    try {
      // Lines with an empty fingerprint still count toward the training limit but are neither
      // buffered nor learned.
      lineCounter = lineCounter + 1
      if (!fingerprint.isEmpty) {
        if (_isInTraining.get()) {
          _bufferedEvents.append(line)
        }
        addFingerprint(fingerprint, line)
      }

      if (_isInTraining.get()) {
        if (lineCounter >= numTrainingLines) {
          finishTraining
        }
      } else if (_prefixChanged) {
        _prefixChanged = false
        trainingChanged(prefixes.sortWith(prefixOrdering))
      }
    } finally {
      _lock.unlock()
    }
    fingerprint
  }
}
