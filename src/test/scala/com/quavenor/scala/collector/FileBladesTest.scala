/*
 * Runs a real collector against a local test service, with blades given as JSON sources, and
 * checks the messages the service logged. FileBlades holds the service, the temporary directories
 * and the running collector, and parses messages.log back into Received values. Each JUnit test
 * gets a fresh FileBladesTest, so each test gets its own service and directories. Tests start the
 * collector, write files, poll with eventually, and may call restart, which exits the collector,
 * reads the saved pointer and starts it again from home alone.
 */
package com.quavenor.scala.collector

import java.io.File
import java.net.InetAddress

import com.quavenor.scala.collector.Fixture._
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

/** What the service logged of one message. */
case class Received(blade: Long, host: String, name: String, category: String, payload: String)

/** A service stand-in, a home and a folder of logs; a collector registered with blades given as sources. */
class FileBlades {
  val service = new RunningService()
  val home = tempDir("home")
  val dir = tempDir("logs")
  var collector: Collector = null
  /**
   * Groups are blade id, host, name, category and payload; time and count must match but are
   * dropped. For example, "blade=7 host=h1 name=/l/t.log category=c1 time=5 count=-1 payload=t1"
   * gives Received(7, "h1", "/l/t.log", "c1", "t1").
   */
  val Line = """.* blade=(\d+) host=(.*) name=(.*) category=(.*) time=\d+ count=-?\d+ payload=(.*)""".r

  def path(name: String) = new File(dir, name).getPath
  def write(name: String, text: String) { val f = new File(dir, name); f.getParentFile.mkdirs(); FileUtils.writeStringToFile(f, text, true) }
  def start(blades: String*) = { collector = register(service, home, "files", blades: _*); collector }
  /** Exits and starts the collector again; the position its tail blade had saved. */
  def restart() = {
    val saved = "%s/config/blades/%016X.json".format(home, collector.bladeManager.blades.head.id)
    collector.exit
    // The file is read after exit, so it holds the pointer as of shutdown.
    val pointer = """"pointer":(\d+)""".r.findFirstMatchIn(FileUtils.readFileToString(new File(saved))).get.group(1).toLong
    // No credentials or sources are passed here, so the collector must resume from what the first
    // start stored under home.
    collector = startCollector("home" -> home.getPath, "url" -> service.url)
    pointer
  }
  def blade(name: String) = collector.bladeManager.blades.find(_.name == name).get
  /**
   * Lines that do not match Line are dropped.
   */
  def received = service.lines("messages.log").collect { case Line(b, h, n, c, p) => Received(b.toLong, h, n, c, p) }
  def payloads(blade: String) = collector.bladeManager.blades.find(_.name == blade).toSeq
    .flatMap(b => received.filter(_.blade == b.id).map(_.payload))
}

class FileBladesTest {
  val f = new FileBlades
  import f._
  @After def exit() { collector.exit }

  @Test
  def linesOfTheTailCatAndWildcardBladesArriveWithTheirMetadata() {
    write("tail.log", "t1\n")
    write("cat.log", "c1\n")
    // Only a.log and x/y/b.log are expected to arrive: skip/s.log is blacklisted, other/o.log
    // misses "w*", and old.log.gz must not arrive even though it matches "*.log*".
    Seq("w/a.log", "w/x/y/b.log", "w/old.log.gz", "w/skip/s.log", "other/o.log").foreach(n => write(n, n + "\n"))
    // Type 1 is LocalFileCat in BladeType's order. Only the tail blade sets a host and category;
    // the others are expected to use the local host name and "logfile".
    start("""{"name": "tail", "type": "LocalFileTail", "fileNames": "%s", "sourceHostName": "h1", "sourceCategory": "c1"}""".format(path("tail.log")),
      """{"name": "cat", "type": 1, "fileName": "%s", "sleepTime": "500", "multilineProcessingEnabled": "false"}""".format(path("cat.log")),
      """{"name": "wild", "type": "LocalWildcard", "pathExpression": "%s", "blacklist": "%s"}""".format(path("w*/**/*.log*"), path("w/skip/*")))
    write("tail.log", "t2\n")
    // The cat file holds one line, so waiting for at least two payloads expects the cat blade to
    // read it again after sleepTime.
    assertTrue(eventually(20000)(payloads("tail") == Seq("t1", "t2") && payloads("cat").size >= 2 && payloads("wild").size == 2))
    val host = InetAddress.getLocalHost.getHostName
    assertEquals(Received(blade("tail").id, "h1", path("tail.log"), "c1", "t1"), received.find(_.payload == "t1").get)
    assertEquals(Received(blade("cat").id, host, path("cat.log"), "logfile", "c1"), received.find(_.payload == "c1").get)
    assertEquals(Set(path("w/a.log"), path("w/x/y/b.log")), received.filter(_.blade == blade("wild").id).map(_.name).toSet)
    assertEquals(Set(host), received.filter(_.blade == blade("wild").id).map(_.host).toSet)
  }

  @Test
  def tailSurvivesTruncationAndDeletionAndRestartsWithNoLineTwiceAndNoneLost() {
    write("t.log", "one\n")
    start("""{"name": "t", "type": "LocalFileTail", "fileNames": "%s"}""".format(path("t.log")))
    assertTrue(eventually(20000)(payloads("t") == Seq("one")))
    FileUtils.writeStringToFile(new File(path("t.log")), "")
    // The pause lets the tail notice that the file shrank before new text arrives.
    Thread.sleep(1500)
    write("t.log", "two\n")
    assertTrue(eventually(10000)(payloads("t") == Seq("one", "two")))
    new File(path("t.log")).delete()
    Thread.sleep(1500)
    // This reads /proc/self/fd, so it needs Linux.
    assertEquals("the deleted file is still open", 0, openFiles(new File(path("t.log"))))
    write("t.log", "three\n")
    assertTrue(eventually(10000)(payloads("t") == Seq("one", "two", "three")))

    // the blades stop and start again when a piling setting changes, then the collector restarts, both while reading
    val lines = (1 to 20000).map("line " + _)
    write("t.log", lines.mkString("", "\n", "\n"))
    assertTrue(eventually(10000)(payloads("t").size > 10))
    assertEquals(200, service.post("/admin/property?id=1&key=collector.pipeline.windowSizeMillis&value=500"))
    assertTrue(eventually(10000)(payloads("t").size > 10000))
    // The saved pointer must fall short of the file's length, so the restart happens mid-read.
    assertTrue(restart() < new File(path("t.log")).length)
    val all = Seq("one", "two", "three") ++ lines
    assertTrue(eventually(30000)(payloads("t").size >= all.size))
    // take(3) keeps a failure message short while still showing a few lost or duplicated lines.
    assertEquals("lost", Seq(), all.diff(payloads("t")).take(3))
    assertEquals("twice", Seq(), payloads("t").diff(all).take(3))

    // a restart while the file does not grow resumes at the saved pointer too
    restart()
    Thread.sleep(1500)
    write("t.log", "last\n")
    assertTrue(eventually(20000)(payloads("t").contains("last")))
    Thread.sleep(1000)
    assertEquals("twice after an idle restart", Seq("last"), payloads("t").diff(all).take(3))
  }

  @Test
  def aTailKeepsACharacterSplitBetweenTwoReadsAndResumesAtTheBytesItRead() {
    // the accented e takes two bytes, the first of them ending the tail's first 100 KB read; 0xFF is no UTF-8
    val first = "a" * (100 * 1024 - 1) + "\u00e9"
    val file = new File(path("u.log"))
    // 0xFF is expected to decode as U+FFFD.
    FileUtils.writeByteArrayToFile(file, (first + "\nbad ").getBytes("UTF-8") ++ Array(0xFF.toByte) ++ "\nok\n".getBytes("UTF-8"))
    start("""{"name": "u", "type": "LocalFileTail", "fileNames": "%s"}""".format(file.getPath))
    val lines = Seq(first, "bad \ufffd", "ok")
    assertTrue(eventually(20000)(payloads("u").size == 3))
    assertEquals(lines, payloads("u"))
    // The pointer counts bytes, so after reading everything it equals the file length rather than
    // the character count.
    assertEquals(file.length, restart())
    write("u.log", "after\n")
    assertTrue(eventually(20000)(payloads("u").size > 3))
    assertEquals(lines :+ "after", payloads("u"))
  }
}
