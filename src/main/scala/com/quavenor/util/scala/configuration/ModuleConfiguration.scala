package com.quavenor.util.scala.configuration

import org.apache.commons.configuration.{Configuration, SystemConfiguration}

/** Module settings, read from the system properties (-Dname=value). */
trait ModuleConfiguration {
  def config: Configuration = ModuleConfiguration.config
}

object ModuleConfiguration {
  val config: Configuration = new SystemConfiguration
}
