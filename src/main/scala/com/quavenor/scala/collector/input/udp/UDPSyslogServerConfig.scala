/*
 * UDP syslog server settings that default to all addresses on port 514 and name UDPSyslogServer as
 * the server class.
 */
package com.quavenor.scala.collector.input.udp

import org.productivity.java.syslog4j.server.impl.net.AbstractNetSyslogServerConfig

class UDPSyslogServerConfig(daHost: String = null, daPort: Int = 514) extends AbstractNetSyslogServerConfig {
  host = daHost
  port = daPort

  def getSyslogServerClass(): Class[UDPSyslogServer] = classOf[UDPSyslogServer]
}
