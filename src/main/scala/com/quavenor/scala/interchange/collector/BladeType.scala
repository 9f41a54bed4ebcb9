package com.quavenor.scala.interchange.collector

/**
 * The bladeType ids of BladeConfiguration, from 0 in this order. withName looks a type up by name.
 */
object BladeType extends Enumeration {
  val LocalFileTail, LocalFileCat, SshFileTail, Syslog, LocalWildcard, WinEventsLog = Value

  def unapply(id: Int): Option[Value] = values.find(_.id == id)
}
