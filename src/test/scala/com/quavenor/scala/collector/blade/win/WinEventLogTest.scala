/*
 * Checks the Windows event log blade at several depths. A collector registered with the running
 * service must keep retrying an unreachable host until the blade is deactivated, and blades are
 * restored from local JSON, saved, restored again and reconfigured. A single WinEventLogInput is
 * fed by a fake session, and what it sends is captured from a one-processor pipeline.
 * LogEventRange, which holds three record numbers per log file, is checked on its own. The first
 * test sets a JVM-wide system property and never clears it, so later tests in the same run see it
 * too.
 */
package com.quavenor.scala.collector.blade.win

import java.io.{File, RandomAccessFile}

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.SingletonPipeline
import com.quavenor.scala.collector.blade.Blade
import com.quavenor.scala.collector.blade.win.WinEventLogInputConstants._
import com.quavenor.util.scala.pipeline.{Processor, Wire}
import org.codehaus.jackson.map.ObjectMapper
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._
import scala.collection.mutable

class WinEventLogTest {

  @Test
  def bladeFromSourcesRetriesItsHostUntilDeactivated() {
    // The retry wait is set low so that several failed tries fit in the 30 second wait below; the
    // log message checked later prints it as 0 seconds.
    System.setProperty("collector.winlog.retryConnection", "300")
    val log = new File("logs/collector.log")
    // Only the bytes the log gains from here on are read later, so lines left by earlier tests
    // cannot match.
    val logStart = log.length
    val service = new RunningService()
    val home = tempDir("home")
    val collector = register(service, home, "win", """{"name": "win", "type": "WinEventsLog", "hosts": "127.0.0.1",
      "domain": "WORKGROUP", "username": "admin", "password": "pw", "enabledLogFiles": "Application,System",
      "disabledLogFiles": "Security"}""")

    // Nothing listens on 127.0.0.1: each try builds a new WMI session, fails and is logged.
    val sessions = mutable.Set[LogEventSession]()
    // A def, so each poll looks the blade's input up again; until the blade has been built it
    // gives None.
    def input = collector.bladeManager.blades.flatMap(_.inputs).collectFirst { case i: WinEventLogInput => i }
    // Every poll adds the current session, if there is one, to a set, so the count reaches 3 only
    // after three distinct session objects have been seen.
    assertTrue(eventually(30000) { input.foreach(i => if (i.session != null) sessions += i.session); sessions.size >= 3 })
    val in = input.get
    assertTrue(in.running)
    // Reads from logStart to the end of the file; the toInt assumes that the appended part fits an
    // Int.
    val logged = { val f = new RandomAccessFile(log, "r"); f.seek(logStart); val b = new Array[Byte]((f.length - logStart).toInt); f.readFully(b); f.close(); new String(b) }
    assertTrue("Failed connecting to 127.0.0.1 and will retry 0 seconds later".r.findAllIn(logged).size >= 2)

    // Takes the first file in config/blades, so this relies on the home holding only this one
    // saved blade.
    val saved = new ObjectMapper().readTree(new File(home, "config/blades").listFiles.head)
    // The password given at registration must not be written to the local configuration.
    assertNull(saved.get("password"))
    // The stored position joins one log:first,second,third entry per log with "&". It is compared
    // as a set because the entries' order is not asserted. It holds both enabled logs at 0,0,0 and
    // nothing for the disabled Security.
    assertEquals(Set("Application:0,0,0", "System:0,0,0"), saved.get("hosts").get(0).get("pos").getTextValue.split("&").toSet)

    // The service's admin endpoint answers 200 when it deactivates blade id 1.
    assertEquals(200, service.post("/admin/deactivate?id=1"))
    // Deactivation must stop the input and end every thread whose name ends with the host.
    assertTrue(eventually(20000) { !in.running && !Thread.getAllStackTraces.keySet.exists(_.getName.endsWith(" - 127.0.0.1")) })
  }

  @Test
  def positionsAndWatchListRoundTripAndSurviveReconfiguration() {
    // blade.type carries WinEventLogBlade's class name. The watch list disables Security, and each
    // host has its own stored position; Setup is a log that the watch list does not name.
    val json = new ObjectMapper().readTree("""{"blade.id": 7, "blade.name": "w", "blade.type": "%s", "username": "u",
      "domain": "D", "watchList": [{"logfile": "Application", "enabled": true}, {"logfile": "Security", "enabled": false},
      {"logfile": "Others", "enabled": true}], "hosts": [{"host": "127.0.0.1", "pos": "Application:10,13,14&Security:1,1,1&Setup:5,5,5"},
      {"host": "empty", "pos": ""}]}"""
      .format(classOf[WinEventLogBlade].getName))
    // Builds a blade from the JSON, then has it read the same JSON as its local configuration.
    def restore(json: org.codehaus.jackson.JsonNode) = { val b = Blade(null, json, null); b.localConfigure(json); b }
    // Maps each input's host name to its managed log files and their ranges, which is the state
    // compared across restore and reconfiguration.
    def ranges(b: Blade) = b.inputs.map(i => i.asInstanceOf[WinEventLogInput]).map(i => i.hostname -> i.getManagedLogFiles).toMap
    val blade = restore(json)
    // The disabled log is dropped; Setup is kept through "Others". An empty position restores no ranges.
    assertEquals(Map("127.0.0.1" -> Map("Application" -> LogEventRange(10, 13, 14), "Setup" -> LogEventRange(5, 5, 5)),
      "empty" -> Map()), ranges(blade))
    // No password appears in the JSON, so the restored input has no credential.
    assertTrue(blade.inputs.head.asInstanceOf[WinEventLogInput].noCredential)
    // Saving and restoring again must give the same ranges and the same watch list.
    val copy = restore(blade.toLocalConfiguration)
    assertEquals(ranges(blade), ranges(copy))
    assertEquals(blade.inputs.head.asInstanceOf[WinEventLogInput].watchList, copy.inputs.head.asInstanceOf[WinEventLogInput].watchList)

    // A known host keeps its ranges, a new one starts its enabled logs at 0; disabled wins over enabled.
    blade.configure(Map("hosts" -> "127.0.0.1,localhost", "username" -> "u", "domain" -> "D", "password" -> "p",
      "enabledLogFiles" -> "Application,Security", "disabledLogFiles" -> "Security"))
    // Setup is gone now that the watch list has no Others entry, and the host "empty" is dropped
    // because it is no longer listed.
    assertEquals(Map("127.0.0.1" -> Map("Application" -> LogEventRange(10, 13, 14)),
      "localhost" -> Map("Application" -> LogEventRange(0, 0, 0))), ranges(blade))

    // Two new hosts start with ranges of their own: one's event does not move the other's position.
    blade.configure(Map("hosts" -> "127.0.0.1,hostA,hostB", "username" -> "u", "domain" -> "D", "password" -> "p",
      "enabledLogFiles" -> "Application", "disabledLogFiles" -> ""))
    // Record 500 is reported to hostA only; if both hosts shared one range object, hostB would
    // move too.
    ranges(blade)("hostA")("Application").notificationReceived(500)
    assertEquals(LogEventRange(0, 0, 0), ranges(blade)("hostB")("Application"))
  }

  @Test
  def logEventRangeFollowsNotifications() {
    // Applies one notification and returns the same range, so each case below reads as before and
    // after.
    def after(r: LogEventRange, rn: Long) = { r.notificationReceived(rn); r }
    // With the first and second numbers equal, a record one past the third moves all three
    // numbers. A later record keeps the first, sets the second to one below the record and the
    // third to the record. While first and second differ, only the third moves.
    assertEquals(LogEventRange(11, 11, 11), after(LogEventRange(10, 10, 10), 11))
    assertEquals(LogEventRange(10, 13, 14), after(LogEventRange(10, 10, 10), 14))
    assertEquals(LogEventRange(10, 13, 15), after(LogEventRange(10, 13, 14), 15))
    assertEquals(LogEventRange(15, 15, 15), after(LogEventRange(13, 13, 14), 15))
    // The text form is the three numbers joined by commas, as in stored positions; a negative part
    // gives null.
    assertEquals(LogEventRange(1, 2, 3), LogEventRange("1,2,3"))
    assertNull(LogEventRange("1,-2,3"))
  }

  @Test
  def eventsAndQueriesAreParsedFromMofAndSentOnceInOrder() {
    // Gives the MOF text of one record, the form queries answer with; event wraps it as the
    // TargetInstance of a creation event, the form notifications use.
    def record(log: String, rn: Long) = "\ninstance of Win32_NTLogEvent\n{\n\tLogfile = \"%s\";\n\tRecordNumber = %d;\n};\n".format(log, rn)
    def event(log: String, rn: Long) = "\ninstance of __InstanceCreationEvent\n{\n\tTargetInstance = " + record(log, rn) + "};\n"
    // Picks the lower and upper record bounds out of a range query, whatever else its text holds.
    val range = ".*RecordNumber > (\\d+) and RecordNumber <= (\\d+)".r
    val queries = mutable.Buffer[String]()
    // Application starts at 10 with no gap. Security is disabled and Others is enabled, so logs
    // that are not named are followed too.
    val input = new WinEventLogInput(null, "127.0.0.1", "D", "u", "p", Map("Application" -> true, "Security" -> false, "Others" -> true),
      Map("Application" -> LogEventRange(10, 10, 10)))
    input.session = new LogEventSession {
      def connect {}
      def close {}
      // Fed in this order: a record past Application's position, an older Application record, a
      // record of the disabled log and a System record above the Int range.
      def startEventsNotification(process: String => Unit) { Seq(event("Application", 14), event("Application", 12),
        event("Security", 20), event("System", 3000000021L)).foreach(process) }
      def executeQuery(query: String, process: String => Unit) {
        queries += query
        query match {
          case QUERY_LOG_FILES => Seq("Security", "Setup").foreach(l => process("\ninstance of Win32_NTEventlogFile\n{\n\tLogfileName = \"%s\";\n};\n".format(l)))
          // Answers from high down to low+1, newest first, so the ascending order asserted later
          // comes from the input and not from this fake.
          case range(low, high) => (high.toLong until low.toLong by -1).foreach(rn => process(record("Application", rn)))
        }
      }
    }
    val sent = mutable.Buffer[String]()
    input._pipeline = SingletonPipeline(new Processor[String, String] {
      def process(in: Wire[String], s: String, outs: Seq[Wire[String]]) { sent += s }
    })

    // Learns the host's logs: Setup comes in through Others with a range of 0,0,0, and Security is
    // skipped as disabled.
    input.getRegisteredLogFiles
    // 14 is sent and opens a gap after 10, 12 and the Security record are not sent, and System
    // starts its range at its own record number. Sent text is the record without its leading
    // newline.
    input.startEventsNotification
    // record numbers go past an Int
    assertEquals(Seq(record("Application", 14).substring(1), record("System", 3000000021L).substring(1)), sent)
    assertEquals(Map("Application" -> LogEventRange(10, 13, 14), "System" -> LogEventRange(3000000021L, 3000000021L, 3000000021L),
      "Setup" -> LogEventRange(0, 0, 0)), input.getManagedLogFiles)

    // Fills Application's gap of 11 to 13 in batches of two, with queries (10,12] and (12,13]. The
    // records are sent as 11, 12, 13, after which all three numbers are at 14.
    input.queryInRange("Application", 2, () => true)
    assertEquals(Seq(11, 12, 13).map(record("Application", _)), sent.drop(2))
    // drop(1) skips the log file query made by getRegisteredLogFiles.
    assertEquals(Seq(10 -> 12, 12 -> 13).map(b => QUERY_LOG_RANGE_EVENTS.format("Application", b._1, b._2)), queries.drop(1))
    assertEquals(LogEventRange(14, 14, 14), input.getManagedLogFiles("Application"))

    // stopped while sending its last batch, the range keeps the records not sent
    input.getManagedLogFiles("Application").notificationReceived(18)
    var checks = 0
    // From 14,14,14, record 18 gives 14,17,18 with 15 to 17 missing. The check passes twice and
    // then fails, so only 15 goes out: the first number moves to 15, and 16 and 17 stay pending.
    input.queryInRange("Application", 10, () => { checks += 1; checks <= 2 })
    assertEquals(record("Application", 15), sent.last)
    assertEquals(LogEventRange(15, 17, 18), input.getManagedLogFiles("Application"))

    // Keeps only the stored entries that start with S, here System and Setup; restoring them
    // replaces the managed logs, so Application is dropped.
    input.restoreLastStoredPosition(input.getPositionToStore.split("&").filter(_.startsWith("S")).mkString("&"))
    assertEquals(Map("System" -> LogEventRange(3000000021L, 3000000021L, 3000000021L), "Setup" -> LogEventRange(0, 0, 0)), input.getManagedLogFiles)
    // An empty position clears every managed log.
    input.restoreLastStoredPosition("")
    assertEquals(Map(), input.getManagedLogFiles)
  }
}
