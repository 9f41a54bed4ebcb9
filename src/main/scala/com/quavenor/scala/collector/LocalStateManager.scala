/*
 * Builds and creates a directory layout under a home directory (by default the JVM working
 * directory) and exposes each location as a public field. The layout holds configuration,
 * credentials, pre-registration data, runtime data and blades. The fields stay null until init
 * runs. clear calls init first if it has not run, then empties the directories and deletes the
 * properties file.
 */
package com.quavenor.scala.collector

import org.apache.commons.io.FileUtils
import java.io.File
import com.quavenor.util.scala.log.Logging

class LocalStateManager(collectorHome: File = new File(System.getProperty("user.dir"))) extends Logging {

  var collectorConfigDir: File = null
  var collectorDataDir: File = null
  var localConfigurationStore: File = null

  var localBladeRepository: File = null

  var credentialsDir: File = null
  var preRegistrationDir: File = null

  private var initialized = false

  /**
   * Each directory is created only if absent, so calling init again is harmless. A failed mkdirs
   * throws IllegalStateException and leaves initialized false, but fields assigned before the
   * failure keep their values.
   */
  def init {
    if (!collectorHome.exists() && !collectorHome.mkdirs()) {
      throw new IllegalStateException("Collector home '%s' does not exists".format(collectorHome))
    }

    collectorConfigDir = new File(collectorHome, "config")
    if (!collectorConfigDir.exists && !collectorConfigDir.mkdirs) {
      throw new IllegalStateException("Could not create config directory")
    }

    credentialsDir = new File(collectorConfigDir, "creds")
    if (!credentialsDir.exists() && !credentialsDir.mkdirs()) {
      throw new IllegalStateException("Could not create credentials directory")
    }

    preRegistrationDir = new File(collectorConfigDir, "prc")
    if (!preRegistrationDir.exists() && !preRegistrationDir.mkdirs()) {
      throw new IllegalStateException("Could not create pre-registration credentials directory")
    }

    collectorDataDir = new File(collectorHome, "data")
    if (!collectorDataDir.exists && !collectorDataDir.mkdirs) {
      throw new IllegalStateException("Could not create data directory")
    }

    // Only the path is fixed here; the properties file itself is not created.
    localConfigurationStore = new File(collectorConfigDir, "collector.properties")

    localBladeRepository = new File(collectorConfigDir, "blades")
    if (!localBladeRepository.exists() && !localBladeRepository.mkdirs()) {
      throw new IllegalStateException("Could not create local blade repository '%s'".format(localBladeRepository))
    }

    initialized = true
  }

  /**
   * Each directory is cleaned in its own try block, so one failure only logs a warning and the
   * rest are still cleaned. The directories themselves remain, and only their contents go. The
   * final warning also appears when the properties file simply did not exist, since delete then
   * returns false.
   */
  def clear(reason: String) {
    warn("Clearing collector configuration and data, reason=%s", reason)
    ensureInitialized

    try {
      FileUtils.cleanDirectory(credentialsDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean cred dir")
    }
    try {
      FileUtils.cleanDirectory(preRegistrationDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean prc dir")
    }
    try {
      FileUtils.cleanDirectory(collectorDataDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean data dir")

    }
    try {
      FileUtils.cleanDirectory(localBladeRepository)
    } catch {
      case e: Exception => warn(e, "Failed to clean blades dir")
    }
    if (!localConfigurationStore.delete) {
      warn("failed to delete local config dir")
    }
  }

  /**
   * Lets clear run on an instance whose init was never called.
   */
  private def ensureInitialized {
    if (!initialized) {
      init
    }
  }
}
