/*
 * Tests the wildcard file blade and its directory scanner. The first test starts a collector
 * through the FileBlades fixture with a LocalWildcard blade over several logs, checking that
 * rotation is followed by file fingerprint and that no more inputs work at once than maxThreads.
 * The second test drives a DirectoryScanner directly and reconfigures it during a slow scan,
 * checking that its old path produces nothing afterwards.
 */
package com.quavenor.scala.collector.blade.wildcard

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.{FileBlades, SingletonPipeline}
import com.quavenor.util.scala.pipeline.{Processor, Wire}
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConversions._

class WildcardTest {
  val f = new FileBlades
  import f._
  /**
   * Runs after each test and exits only a collector that was started.
   */
  @After def exit() { if (collector != null) collector.exit }

  @Test
  def followsARotatedFileByItsFingerprintWithAtMostMaxThreadsAtWork() {
    // over 512 bytes each, so appending keeps a file's fingerprint
    def lines(name: String) = (1 to 40).map("%s %02d ..........".format(name, _))
    val names = Seq("r", "f1", "f2", "f3")
    // Four files of 40 lines each give the 160 payloads awaited below.
    names.foreach(n => write(n + ".log", lines(n).mkString("", "\n", "\n")))
    // no dot before "log": not one of "*.log*"
    write("xlog", "x\n")
    start("""{"name": "w", "type": "LocalWildcard", "pathExpression": "%s", "maxThreads": "2", "scanInterval": "300"}""".format(path("*.log*")))
    var atWork = Set[Int]()
    def working = {
      // Records each working-input count on every poll, so the final check covers the whole run.
      collector.bladeManager.blades.foreach(b => atWork += b.inputsHandler.asInstanceOf[WildcardInputsHandler].workingInputs.size)
      payloads("w")
    }
    assertTrue(eventually(20000)(working.size == 160))

    new File(path("r.log")).renameTo(new File(path("r.log.1")))
    write("r.log.1", "r after rename\n")
    write("r.log", "new r\n")
    // 162 is the 160 first lines plus the line appended to the renamed file and the line in the
    // new r.log.
    assertTrue(eventually(10000)(working.size == 162))
    assertEquals((names.flatMap(lines) :+ "r after rename" :+ "new r").sorted, payloads("w").sorted)
    // The input that read r.log now carries the name r.log.1, so the fingerprint kept it with the
    // renamed file.
    assertEquals(Some(path("r.log.1")), blade("w").inputs.map(_.name).find(_.startsWith(path("r.log."))))
    assertTrue(atWork.max <= 2)
  }

  @Test
  def aScannerReconfiguredDuringAScanSendsNothingOfItsOldPathAfterwards() {
    val (old, now) = (tempDir("old"), tempDir("now"))
    FileUtils.writeStringToFile(new File(old, "o.log"), "o\n")
    FileUtils.writeStringToFile(new File(now, "n.log"), "n\n")
    @volatile var reconfigured = false
    val seen = new ConcurrentLinkedQueue[(Boolean, String)]
    // The scanner first watches *.log in old, rescanning every 100 ms.
    val scanner = DirectoryScanner(Map("pathExp" -> (old + "/*.log"), "scanInterval" -> 100))
    scanner.setPipeLine(SingletonPipeline(new Processor[Set[FileInfo], Set[FileInfo]] {
      def process(in: Wire[Set[FileInfo]], files: Set[FileInfo], outs: Seq[Wire[Set[FileInfo]]]) {
        // Only scans before the reconfiguration are slowed, keeping the first scan running past
        // the reconfig at 300 ms.
        if (!reconfigured) Thread.sleep(1000) // a long scan
        files.foreach(f => seen.add(reconfigured -> f.name))
      }
    }))
    scanner.start
    Thread.sleep(300)
    scanner.reconfig(Map("pathExp" -> (now + "/*.log"), "scanInterval" -> 100))
    reconfigured = true
    try assertTrue(eventually(5000)(seen.map(_._2).toSet.size == 2)) finally scanner.stop
    // Canonical paths: o.log is seen only before the reconfiguration and n.log only after it.
    assertEquals(Set(false -> new File(old, "o.log").getCanonicalPath, true -> new File(now, "n.log").getCanonicalPath), seen.toSet)
  }
}
