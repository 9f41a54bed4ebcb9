/*
 * Stops the service under a running collector and checks that lines tailed while it is offline are
 * queued in the HornetQ journal's pile data queue, then delivered once to a new service started on
 * the same directory and port. Retry, ping and heartbeat intervals are shortened so the offline
 * switch and the recovery happen within the waits.
 */
package com.quavenor.scala.collector

import java.io.File

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.state.{CollectorControl, CollectorStateMachine}
import org.apache.commons.io.FileUtils
import org.hornetq.api.core.SimpleString
import org.junit.Assert._
import org.junit.Test

class OfflineTest {
  @Test
  def withTheServiceStoppedLinesGoToTheJournalAndAreSentWhenItIsBack() {
    val service = new RunningService()
    val home = tempDir("home")
    val log = new File(home, "app.log")
    FileUtils.writeStringToFile(log, "before\n")
    val collector = register(service, home, "offline", """{"name": "app", "type": "LocalFileTail", "fileNames": "%s"}""".format(log.getPath))
    // 5 tries 5 s apart before giving up, a ping a minute when offline, and beats every 15 s, by default
    collector.transmitter.asInstanceOf[CommonsHTTPTransmitter].sleepBeforeRetryMillis = 100
    collector.offlineCheckPulse = 500
    collector.heart.pulse = 200
    assertTrue(eventually(20000)(service.lines("messages.log").exists(_.endsWith("payload=before"))))

    service.stop()
    FileUtils.writeStringToFile(log, "kept\n", true)
    assertTrue(eventually(20000)(CollectorStateMachine.getCurrentState == CollectorControl.Offline))
    FileUtils.writeStringToFile(log, "kept offline\n", true)
    // Opens a journal session only to read the queue's message count, and closes it in finally.
    def journaled = {
      val session = collector.hornetqJournal.createSession
      try session.queueQuery(new SimpleString(HornetQJournal.PILE_DATA_QUEUE)).getMessageCount finally session.close()
    }
    // A count above zero shows that lines tailed while offline were journaled instead of dropped.
    assertTrue(eventually(10000)(journaled > 0))

    val back = new RunningService(service.dir, service.server.getAddress.getPort)
    assertTrue(eventually(30000)(Seq("kept", "kept offline").forall(p => back.lines("messages.log").exists(_.endsWith("payload=" + p)))))
    assertTrue(CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Online))
    // endsWith("payload=kept") does not match "kept offline", so this counts only the line "kept":
    // journaled lines are not delivered twice.
    assertEquals(1, back.lines("messages.log").count(_.endsWith("payload=kept")))
  }
}
