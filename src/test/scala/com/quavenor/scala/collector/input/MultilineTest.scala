/*
 * Tests multiline tailing of local files. A collector with one blade that cuts messages by a
 * manual regular expression and one that trains its own prefix must deliver each stack trace as a
 * single message. A MultilineTrainer driven by hand must complete training once. FileBlades
 * supplies the collector, the file helpers and the payload lookup; the collector stays null when a
 * test starts none, hence the check in exit.
 */
package com.quavenor.scala.collector.input

import java.io.File

import com.quavenor.scala.collector.FileBlades
import com.quavenor.scala.collector.Fixture._
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

class MultilineTest {
  val f = new FileBlades
  import f._
  @After def exit() { if (collector != null) collector.exit }

  @Test
  def aStackTraceArrivesAsOneMessageByRegexpOrAfterTrainingAndAPausedFileIsFlushed() {
    // Three lines: the first line, then two indented frames that have no prefix of their own.
    def trace(first: String, n: Int) = "%s\n\tat a.B.c(B.java:%d)\n\tat a.B.d(B.java:%d)\n".format(first, n, n)
    // n % 60 keeps the seconds valid, and n, up to 400 here, fills the three-digit milliseconds.
    def event(n: Int) = "2020-01-01 10:00:%02d,%03d ERROR event %d".format(n % 60, n, n)
    // 1200 lines: the trainer learns from the first 1000, then the events are cut by what it learnt
    write("auto.log", (1 to 400).map(n => trace(event(n), n)).mkString)
    // The manual blade starts a message at each line that begins with four digits and a dash; the
    // auto blade has to learn its prefix.
    start("""{"name": "manual", "type": "LocalFileTail", "fileNames": "%s", "multilineProcessingEnabled": "true",
      "useAutolineMatching": "false", "manualPrefixRegexp": "\\d{4}-.*"}""".format(path("manual.log")),
      """{"name": "auto", "type": "LocalFileTail", "fileNames": "%s", "multilineProcessingEnabled": "true",
      "useAutolineMatching": "true"}""".format(path("auto.log")))
    assertTrue(eventually(10000)(collector.bladeManager.getNumberOfBlades == 2))
    // Written after both blades are running; the trailing "next" line has no later line to end its
    // message, yet it must still arrive.
    write("manual.log", trace("2020-01-01 boom", 1) + "2020-01-01 next\n")

    // the service log shows a message's line breaks as \n
    assertTrue(eventually(10000)(payloads("manual") == Seq(trace("2020-01-01 boom", 1).trim.replace("\n", "\\n"))))
    assertTrue(eventually(10000)(payloads("manual").last == "2020-01-01 next"))
    assertTrue(eventually(20000)(payloads("auto") == (1 to 400).map(n => trace(event(n), n).trim.replace("\n", "\\n"))))
    // The blade's saved configuration is named by its id as 16 upper-case hex digits.
    val saved = new File(home, "config/blades/%016X.json".format(blade("auto").id))
    assertTrue(eventually(5000)(FileUtils.readFileToString(saved).contains(""""isInTraining":false,""")))
    assertTrue(FileUtils.readFileToString(saved).contains(""""trainedPrefix":"0-0-0W0:0:0,0WAWAW0""""))
  }

  @Test
  def aOneTokenPrefixCountsItsHitsAndTrainingCompletesOnceWhenItsTimerExpiresLate() {
    var completed = Seq[Seq[(String, Int)]]()
    val trainer = new MultilineTrainer(4, new HeartbeatTimer(30, ())) {
      // Records each call of trainingComplete as pairs of prefix value and hit count.
      def trainingComplete(events: Seq[String], prefixes: Seq[MultilineTrainer.Prefix]) { completed :+= prefixes.map(p => p.value -> p.numHits) }
      def trainingChanged(prefixes: Seq[MultilineTrainer.Prefix]) {}
    }
    Seq("alpha", "beta", "gamma", "delta").foreach(trainer.process)
    // as the timer does after the fourth line has finished training
    trainer.finishTraining
    // One entry only, so training completed once, with a single one-token prefix counted for all
    // four words.
    assertEquals(Seq(Seq("A" -> 4)), completed)
  }
}
