// Stand-in for the syslog4j 0.9.46 server API, written from this project's calls.
package org.productivity.java.syslog4j.server.impl.event

import java.net.InetAddress
import org.productivity.java.syslog4j.server.SyslogServerEventIF

/** Keeps the first len bytes of a received line and the sender's address as host. */
class SyslogServerEvent extends SyslogServerEventIF {
  private var _raw: Array[Byte] = null
  private var _host: String = null

  def initialize(raw: Array[Byte], len: Int, address: InetAddress) {
    _raw = java.util.Arrays.copyOf(raw, len)
    _host = address.getHostAddress
  }

  def host = _host
  def host_=(host: String) { _host = host }
  def getHost = _host
  def getRaw = _raw
}
