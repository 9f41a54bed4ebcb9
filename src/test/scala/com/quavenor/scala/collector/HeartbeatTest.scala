package com.quavenor.scala.collector

import java.io.File
import java.lang.management.ManagementFactory
import javax.management.ObjectName

import com.quavenor.scala.collector.Fixture._
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

/** One collector for the class (one JVM per test class), with a LocalFileTail blade. */
object HeartbeatTest {
  val service = new RunningService()
  val home = tempDir("home")
  val log = new File(home, "app.log")
  FileUtils.writeStringToFile(log, "first\n")
  val collector = register(service, home, "beats", """{"name": "app", "type": "LocalFileTail", "fileNames": "%s"}""".format(log.getPath))
  // start set the 15 s pulse; the beats after the first sleep come at this one
  collector.heart.pulse = 200
  val id = collector.registrationManager.credentials(Collector.MAIN_CREDENTIAL_ALIAS).get.id
}

class HeartbeatTest {
  import HeartbeatTest._

  @Test
  def fourBeatsThenAMetricWithTheBladesReachTheServiceAndBladeManagerAnswersOverJmx() {
    assertTrue(eventually(30000)(collector.bladeManager.getNumberOfBlades == 1))
    val blade = collector.bladeManager.getBladeIdList.get(0)
    def withBlade(log: String) = service.lines(log).filter(_.contains("[%d:running@".format(blade)))
    assertTrue(eventually(30000)(withBlade("metrics.log").nonEmpty && withBlade("heartbeats.log").nonEmpty))
    assertEquals(4, service.lines("heartbeats.log").count(_ < service.lines("metrics.log").head))
    val metric = withBlade("metrics.log").head
    for (part <- Seq("collector=" + id, "blades=[%d]".format(blade), "\"Runtime\"", "\"os.name\"",
      "CommonsHTTPSender_messages-sent_count", "heartbeat: status=Online"))
      assertTrue(part, metric.contains(part))

    val bean = new ObjectName("com.quavenor:component=Collector,type=BladeManager")
    def attribute(name: String) = ManagementFactory.getPlatformMBeanServer.getAttribute(bean, name)
    assertEquals(true, attribute("Running"))
    val active = attribute("ActiveBlades")
    // a JMX client without the collector's classes can read it
    assertTrue(active.getClass.getName.startsWith("java."))
    assertEquals(1, active.asInstanceOf[java.util.List[_]].size)
    assertTrue(attribute("BeatsSent").asInstanceOf[Long] >= 4 && attribute("MetricsSent").asInstanceOf[Long] >= 1)
  }

  @Test
  def aPropertySetInTheServiceIsStoredAndLimitsTheRate() {
    assertEquals(200, service.post("/admin/property?id=%s&key=collector.pipeline.maxEps&value=1".format(id)))
    val properties = new File(home, "config/collector.properties")
    assertTrue(eventually(10000)(properties.exists && FileUtils.readFileToString(properties).contains("collector.pipeline.maxEps = 1")))
    FileUtils.writeStringToFile(log, "a\nb\n", true)
    // a batch of at least maxEps events makes the sender wait out the rest of its period
    assertTrue(eventually(10000)(collector.httpSender.epsEnforcedTime.get > 0))
    assertTrue(eventually(10000)(service.lines("messages.log").exists(_.endsWith("payload=b"))))
  }
}
