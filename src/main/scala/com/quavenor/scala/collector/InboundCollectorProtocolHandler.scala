/*
 * Receives collector protocol callbacks and routes them to injected collaborators: blade settings
 * go to the BladeManager, collector settings go to RemoteConfiguration and then CollectorControl,
 * and deactivation goes to CollectorControl or ends the process. All three setters must be called
 * before any callback arrives, since the fields start as null.
 */
package com.quavenor.scala.collector

import blade.BladeManager
import com.quavenor.interchange.collector.v1.{BladeConfiguration, CollectorConfiguration, InboundCollectorProtocol}
import org.apache.avro.generic.GenericArray
import com.quavenor.util.scala.log.Logging
import state.CollectorControl

class InboundCollectorProtocolHandler extends InboundCollectorProtocol with Logging {
  var bladeManager: BladeManager = null
  def setBladeManager(bladeManager: BladeManager) { this.bladeManager = bladeManager }

  var collectorConfiguration: RemoteConfiguration = null

  def setCollectorConfiguration(collectorConfiguration: RemoteConfiguration) { this.collectorConfiguration = collectorConfiguration }

  var collectorControl: CollectorControl =  null
  def setCollectorControl(collectorControl: CollectorControl) { this.collectorControl = collectorControl }

  def configureBlades(configuration: java.util.List[BladeConfiguration]) {
    bladeManager.configure(configuration)
    // The blades are configured first, so the local copy that gets persisted is the new
    // configuration.
    bladeManager.localPersist()
  }

  def configureCollector(configuration: CollectorConfiguration) {
    collectorConfiguration.parse(configuration)
    // The collector is marked configured only after parse returns, so a parse exception leaves it
    // unconfigured.
    collectorControl.configured
  }

  def ack(motd: CharSequence) { debug("Got ack with message: '%s'\n", motd) }

  def deactivate(goaway: Boolean) {
    if (goaway) {
      // Collector or customer was deleted.
      info("Collector/customer deleted, quitting...")
      // Exits the whole JVM with status 1, so nothing after this line runs.
      System.exit(1)
    } else {
      // Go to deactivated mode.
      info("Go to deactivated mode...")
      collectorControl.deactivate
    }
  }
}
