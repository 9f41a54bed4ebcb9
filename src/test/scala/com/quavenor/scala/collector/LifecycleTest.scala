/*
 * End-to-end tests of a collector's life against a RunningService, each on its own temporary home:
 * restarting from stored credentials and persisted blade files, blades pushed by the service,
 * starting offline and going online, deactivation and re-registration, and unregistering. JUnit
 * builds a new instance for each test method, so every test gets a fresh service, home, log file
 * and sources file from the fields below. The helpers read collector state through the state
 * machine and count delivered lines in the service's messages.log.
 */
package com.quavenor.scala.collector

import java.io.File

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.auth.{CollectorRegistrationManager, PropertiesCollectorCredentialStore}
import com.quavenor.scala.collector.state.{CollectorControl, CollectorStateMachine}
import org.apache.commons.configuration.MapConfiguration
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

class LifecycleTest {
  val service = new RunningService()
  val home = tempDir("home")
  val log = new File(home, "app.log")
  // The log starts with one line, so the first delivery any test waits for is the payload "one".
  FileUtils.writeStringToFile(log, "one\n")
  /**
   * A single LocalFileTail blade named "app" tailing the log above; tests pass this file's path as
   * the "sources" option.
   */
  val sources = sourcesFile(home, """{"name": "app", "type": "LocalFileTail", "fileNames": "%s"}""".format(log.getPath))

  /**
   * The extra options are appended after the fixed registration options, so tests can add
   * "sources" without repeating email, password, home and url.
   */
  def register(name: String, options: (String, String)*) = startCollector(Seq("email" -> email, "password" -> password,
    "name" -> name, "home" -> home.getPath, "url" -> service.url) ++ options: _*)
  /**
   * Returns null when nothing is stored under "main"; the re-registration test relies on that
   * while the new id is not yet stored.
   */
  def id(collector: Collector) = collector.registrationManager.credentials("main").map(_.id).orNull
  def state = CollectorStateMachine.getCurrentState
  def online = CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Online)
  /**
   * Counts rather than tests for existence, so a test can require exactly one delivery. After a
   * restart, received("one") must still be 1, which shows the tail resumed instead of rereading
   * the file.
   */
  def received(payload: String) = service.lines("messages.log").count(_.endsWith("payload=" + payload))

  @Test
  def restartUsesTheStoredCredentialsAndThePersistedBlades() {
    val first = register("restart", "sources" -> sources.getPath)
    // exit sits in finally so the first collector is stopped even on failure; the next collector
    // reuses the same home.
    try assertTrue(eventually(20000)(received("one") == 1)) finally first.exit
    // Taken after exit; a value that changed over the 100 ms sleep would mean the heart still
    // counts runtime after the collector stopped.
    val runtime = first.heart.getLifetimeRuntime
    Thread.sleep(100)
    assertEquals("runtime grows while stopped", runtime, first.heart.getLifetimeRuntime)
    // Appending makes the log "one\ntwo\n"; only "two" is new for the restarted collector.
    FileUtils.writeStringToFile(log, "two\n", true)

    // No email, password, name or sources are given, so identity and blades can only come from
    // what the first run left in home.
    val again = startCollector("home" -> home.getPath, "url" -> service.url)
    try {
      // An unchanged id shows the stored credentials were reused rather than a new registration
      // made.
      assertEquals(id(first), id(again))
      assertEquals(1, again.bladeManager.getNumberOfBlades)
      assertTrue(eventually(20000)(received("two") == 1))
      assertEquals(1, received("one"))
    } finally again.exit
  }

  @Test
  def theServiceConfiguresTheCollectorAndItsBlades() {
    // Registered without sources, so every blade here comes from the service.
    val collector = register("configured")
    try {
      assertTrue(eventually(10000)(collector.configurationRetriever.firstConfigReceived))
      assertTrue(new File(home, "config/collector.properties").exists)
      val blades = new File(home, "config/blades")
      // The sources file's JSON is posted as the blade set for this collector's id.
      assertEquals(200, service.post("/admin/blades?id=" + id(collector), FileUtils.readFileToString(sources)))
      // The collector must both run the blade and persist it as one file under config/blades.
      assertTrue(eventually(10000)(collector.bladeManager.getNumberOfBlades == 1 && blades.list.length == 1))
      assertTrue(eventually(20000)(received("one") == 1))
      // Keeps the persisted file's name to check that the second push replaces it.
      val first = blades.list.head
      assertEquals(200, service.post("/admin/blades?id=" + id(collector),
        """{"blades": [{"name": "other", "type": "LocalFileTail", "fileNames": "%s"}]}""".format(log.getPath)))
      // Still a single file but with a different name: the "other" blade replaced "app" instead of
      // joining it.
      assertTrue(eventually(10000)(blades.list.toSeq.size == 1 && blades.list.head != first))
      assertEquals(1, collector.bladeManager.getNumberOfBlades)
    } finally collector.exit
  }

  @Test
  def unreachableAtStartItRunsOfflineAndGoesOnlineWhenTheServiceIsBack() {
    val first = register("offline", "sources" -> sources.getPath)
    try assertTrue(eventually(10000)(first.bladeManager.getNumberOfBlades == 1)) finally first.exit
    // The first run persisted its blade; with the service down, the next start cannot reach it.
    service.stop()
    // as main joins them, with a short ping interval set in between
    val cmdLine = new MapConfiguration(new java.util.HashMap[String, Object](Map("home" -> home.getPath, "url" -> service.url)))
    val collector = Collector.bootstrap(cmdLine, configurationPulse = 1000)
    // Set after bootstrap and before init, as main does, so the offline ping runs every 500 ms
    // during the test.
    collector.offlineCheckPulse = 500
    collector.init(cmdLine)
    try {
      // Checked right after init: a collector that cannot reach the service starts in the Offline
      // state.
      assertEquals(CollectorControl.Offline, state)
      assertEquals(1, collector.bladeManager.getNumberOfBlades)
      // Same directory and port as before, so the url in home reaches the new service.
      val back = new RunningService(service.dir, service.server.getAddress.getPort)
      try assertTrue(eventually(10000)(online && collector.configurationRetriever.firstConfigReceived)) finally back.stop()
    } finally collector.exit
  }

  @Test
  def deactivatedItChecksBackAndWhenTheKeyIsRefusedItRegistersAgain() {
    val collector = register("deactivated")
    // Set before the collector is deactivated, so it checks back soon after each deactivation.
    collector.deactivateCheckInterval = 1
    val first = id(collector)
    try {
      assertTrue(eventually(10000)(online))
      assertEquals(200, service.post("/admin/deactivate?id=" + first))
      assertTrue(eventually(10000)(state == CollectorControl.Deactivate))
      assertEquals(200, service.post("/admin/reactivate?id=" + first))
      assertTrue(eventually(10000)(online && collector.configurationRetriever.firstConfigReceived))

      // the service drops it: its requests get a 401, and it registers again under its name
      service.service.synchronized(service.service.collectors.remove(first))
      // A new non-null id, different from the first, with the collector back online.
      assertTrue(eventually(10000)(id(collector) != null && id(collector) != first && online))
      // The new registration keeps the name given at the first registration.
      assertEquals("deactivated", service.service.collectors.get(id(collector)).get("name").asText)
    } finally collector.exit
  }

  @Test
  def startedWhileDeactivatedItChecksBackAndGoesOnlineWhenReactivated() {
    val first = register("started-deactivated", "sources" -> sources.getPath)
    try assertTrue(eventually(20000)(received("one") == 1)) finally first.exit
    // Deactivated at the service while no collector runs, so the next start finds it deactivated.
    assertEquals(200, service.post("/admin/deactivate?id=" + id(first)))
    FileUtils.writeStringToFile(log, "two\n", true)
    // as main joins them, with a short check interval set in between
    val cmdLine = new MapConfiguration(new java.util.HashMap[String, Object](Map("home" -> home.getPath, "url" -> service.url)))
    val collector = Collector.bootstrap(cmdLine, configurationPulse = 1000)
    collector.deactivateCheckInterval = 1
    collector.init(cmdLine)
    try {
      assertTrue(eventually(10000)(state == CollectorControl.Deactivate))
      // Waits past several check intervals: a deactivated collector must stay Deactivate and must
      // not send the appended "two".
      Thread.sleep(2500)
      assertEquals(CollectorControl.Deactivate, state)
      assertEquals(0, received("two"))
      assertEquals(200, service.post("/admin/reactivate?id=" + id(first)))
      assertTrue(eventually(10000)(online))
      // After reactivation "two" arrives once and "one" is not sent again, so the tail resumed
      // from its saved position.
      assertTrue(eventually(20000)(received("two") == 1))
      assertEquals(1, received("one"))
    } finally collector.exit
  }

  @Test
  def unregisterDropsTheCollectorAndClearsLocalState() {
    val collector = register("unregistered", "sources" -> sources.getPath)
    val registered = id(collector)
    try {
      assertTrue(eventually(10000)(new File(home, "config/blades").list.nonEmpty))
      // A successful unregister returns true, removes the collector at the service and empties
      // both the creds and blades directories.
      assertTrue(collector.registrationManager.unregister(Collector.MAIN_CREDENTIAL_ALIAS))
      assertFalse(service.service.collectors.has(registered))
      assertEquals(Seq(), Seq("creds", "blades").flatMap(d => new File(home, "config/" + d).list))
    } finally collector.exit

    // refused by the service, whose key for it changed, unregister answers false and keeps the credentials
    val other = new LocalStateManager(tempDir("home"))
    other.init
    // Confirmed credentials and pre-registration state are kept in two separate credential stores.
    val manager = new CollectorRegistrationManager(service.url + "/rest", new PropertiesCollectorCredentialStore(other.credentialsDir),
      new PropertiesCollectorCredentialStore(other.preRegistrationDir), other)
    manager.registerCommandline(Collector.MAIN_CREDENTIAL_ALIAS, email, password, "refused")
    // After the rekey, the service no longer accepts this collector's stored key.
    assertEquals(200, service.post("/admin/rekey?id=" + manager.credentials("main").get.id))
    assertFalse(manager.unregister("main"))
    // A refused unregister leaves the local credentials in place.
    assertTrue(manager.credentials("main").isDefined)
  }
}
