/*
 * Registration tests against a RunningService: registering with email, password and name,
 * activating by code when no credentials are given, and creating blades from a sources file, with
 * and without override. They check what the service stored, the credentials and blade files left
 * under home, the console output, and the headers the collector sends. The helpers build
 * command-line configurations, blade JSON, and the service-side list of blade names for a
 * collector id.
 */
package com.quavenor.scala.collector

import java.io.{ByteArrayOutputStream, File}
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.auth.RegistrationFailedException
import com.quavenor.scala.collector.state.{CollectorControl, CollectorStateMachine}
import com.sun.net.httpserver.{HttpExchange, HttpHandler}
import org.apache.commons.configuration.MapConfiguration
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class RegistrationTest {
  /**
   * toMap keeps the last value when a key repeats.
   */
  def conf(options: (String, String)*) = new MapConfiguration(new java.util.HashMap[String, Object](options.toMap[String, Object]))
  /**
   * One LocalFileTail blade for each name, tailing home/<name>.log; the log files need not exist.
   */
  def tails(home: File, names: String*) = names.map(b => """{"name": "%s", "type": "LocalFileTail", "fileNames": "%s"}""".format(b, new File(home, b + ".log")))
  def bladeNames(service: RunningService, id: String) = service.service.collectors.get(id).get("blades").map(_.get("bladeName").asText)

  @Test
  def registersWithEmailPasswordAndNameAndStoresTheCredentialsObfuscated() {
    val service = new RunningService()
    // the headers of what the collector sends to the receiver
    val headers = new ConcurrentLinkedQueue[(String, String)]
    // The root context is replaced by a handler that records the User-Agent and Collector-JvmId
    // headers of receiver requests, then passes every request to the service.
    service.server.removeContext("/")
    service.server.createContext("/", new HttpHandler { def handle(e: HttpExchange) {
      val h = e.getRequestHeaders
      if (e.getRequestURI.getPath.startsWith("/receiver")) headers.add(h.getFirst("User-Agent") -> h.getFirst("Collector-JvmId"))
      service.service.handle(e)
    }})
    val home = tempDir("home")
    val out = new ByteArrayOutputStream
    // Console output is captured so the confirmation message can be checked.
    val collector = Console.withOut(out)(startCollector("email" -> email, "password" -> password, "name" -> "reg",
      "home" -> home.getPath, "url" -> service.url))
    try {
      assertTrue(out.toString, out.toString.contains("Registration confirmed."))
      val id = collector.registrationManager.credentials(Collector.MAIN_CREDENTIAL_ALIAS).get.id
      assertEquals("reg", service.service.collectors.get(id).get("name").asText)
      val stored = FileUtils.readFileToString(new File(home, "config/creds/main.properties"))
      assertTrue(stored.contains("obfuscated=true") && !stored.contains("id=" + id))
      assertTrue(eventually(10000)(collector.configurationRetriever.firstConfigReceived))
      val (agent, jvm) = headers.peek
      assertTrue(agent, agent.contains("tz: %s; ".format(TimeZone.getDefault.getID)))
      // The JVM id is 21 characters, each a digit or an uppercase letter.
      assertTrue(jvm, jvm.matches("[0-9A-Z]{21}"))

      // email without a name is refused before the service is asked
      try { collector.register(conf("email" -> email)); fail() } catch {
        case e: RegistrationFailedException => assertTrue(e.getMessage.contains("requires both email and collector name"))
      }
    } finally collector.exit
  }

  @Test
  def withoutCredentialsTheActivationCodeIsShownAndPolledUntilAPersonActivatesIt() {
    val service = new RunningService()
    val home = tempDir("home")
    val installerText = new File("installer_text.txt")
    val out = new ByteArrayOutputStream
    // With no credentials, startup waits for activation, so it runs in a Future while the test
    // activates the code.
    val started = Future(Console.withOut(out)(startCollector("home" -> home.getPath, "url" -> service.url)))
    val prc = new File(home, "config/prc/main.properties")
    assertTrue(eventually(10000)(installerText.exists && prc.exists))
    // The activation code is the value after "activation=" in the pre-registration properties.
    val code = FileUtils.readLines(prc).find(_.startsWith("activation=")).get.substring("activation=".length)
    assertTrue(FileUtils.readFileToString(installerText).contains(code))
    // The same code is printed with a "##   " prefix and written to installer_text.txt in the
    // working directory.
    assertTrue(out.toString.contains("##   " + code))
    assertEquals(200, service.post("/admin/activate?code=%s&name=coded".format(code)))

    // polled every 15 s
    val collector = Await.result(started, 40.seconds)
    try {
      assertEquals("coded", service.service.collectors.get(collector.registrationManager.credentials("main").get.id).get("name").asText)
      // Both the installer text and the pre-registration file are removed once activation
      // succeeds.
      assertFalse(installerText.exists || prc.exists)
      assertTrue(CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Online))
    } finally collector.exit
  }

  @Test
  def theSourcesFileCreatesTheBladesAndWithOverrideReplacesThem() {
    val service = new RunningService()
    val home = tempDir("home")
    // Two blades, "one" and "two", are sent at registration.
    val first = register(service, home, "src", tails(home, "one", "two"): _*)
    val id = first.registrationManager.credentials("main").get.id
    try {
      assertEquals(Seq("one", "two"), bladeNames(service, id))
      assertTrue(eventually(10000)(first.bladeManager.getNumberOfBlades == 2))
      // a missing file is only a warning; a file that is not JSON ends registration
      first.register(conf("sources" -> new File(home, "missing.json").getPath), true)
      FileUtils.writeStringToFile(new File(home, "bad.json"), "{not json")
      try { first.register(conf("sources" -> new File(home, "bad.json").getPath), true); fail() } catch {
        case e: RegistrationFailedException => assertTrue(e.getMessage.contains("Invalid blades file"))
      }
      // Neither the missing file nor the invalid one changed the blades held by the service.
      assertEquals(Seq("one", "two"), bladeNames(service, id))
    } finally first.exit

    // With override, the blades from the new sources file replace those the service holds.
    val again = startCollector("home" -> home.getPath, "url" -> service.url, "override" -> "true",
      "sources" -> sourcesFile(home, tails(home, "three"): _*).getPath)
    try {
      assertEquals(Seq("three"), bladeNames(service, id))
      val three = service.service.collectors.get(id).get("blades").get(0).get("bladeId").asLong
      // The local blade carries the id the service gave to "three".
      assertTrue(eventually(10000)(again.bladeManager.getNumberOfBlades == 1 && again.bladeManager.getBladeIdList.get(0) == three))
      // One persisted blade file remains: the old blades' files were removed.
      assertEquals(1, new File(home, "config/blades").list.length)
    } finally again.exit

    // override with no sources file deletes them all
    val none = startCollector("home" -> home.getPath, "url" -> service.url, "override" -> "true")
    try {
      assertEquals(Seq(), bladeNames(service, id))
      assertTrue(eventually(10000)(none.bladeManager.getNumberOfBlades == 0 && new File(home, "config/blades").list.isEmpty))
    } finally none.exit
  }
}
