// Stand-in for the syslog4j 0.9.46 server API, written from this project's calls.
package org.productivity.java.syslog4j.server.impl

import java.net.{DatagramPacket, SocketAddress}
import org.productivity.java.syslog4j.server._

abstract class AbstractSyslogServer extends SyslogServerIF {
  protected var syslogServerConfig: SyslogServerConfigIF = null
  protected var syslogProtocol: String = null
  protected var thread: Thread = null

  def initialize(protocol: String, config: SyslogServerConfigIF) {
    syslogProtocol = protocol
    syslogServerConfig = config
    initialize()
  }

  def initialize()
  def getConfig = syslogServerConfig
  def setThread(thread: Thread) { this.thread = thread }
  def shutdown() {}
}

/** Hands server happenings to every handler of the server's config. */
object AbstractSyslogServer {
  private def handlers(server: SyslogServerIF) = server.getConfig.getEventHandlers

  def handleInitialize(server: SyslogServerIF) { handlers(server).foreach(_.initialize(server)) }

  def handleEvent(session: AnyRef, server: SyslogServerIF, packet: DatagramPacket, event: SyslogServerEventIF) {
    handlers(server).foreach(_.event(session, server, packet.getSocketAddress, event))
  }

  def handleException(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, e: Exception) {
    handlers(server).foreach(_.exception(session, server, socketAddress, e))
  }

  def handleDestroy(server: SyslogServerIF) { handlers(server).foreach(_.destroy(server)) }
}
