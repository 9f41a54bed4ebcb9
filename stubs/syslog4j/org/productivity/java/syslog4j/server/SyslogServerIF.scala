// Stand-in for the syslog4j 0.9.46 server API, written from this project's calls.
package org.productivity.java.syslog4j.server

import java.net.SocketAddress

trait SyslogServerIF extends Runnable {
  def initialize(protocol: String, config: SyslogServerConfigIF)
  def getConfig: SyslogServerConfigIF
  def setThread(thread: Thread)
  def shutdown()
}

trait SyslogServerConfigIF {
  def getHost: String
  def getPort: Int
  def setPort(port: Int)
  def getShutdownWait: Long
  def isUseDaemonThread: Boolean
  def getThreadPriority: Int
  def getSyslogServerClass: Class[_ <: SyslogServerIF]
  def addEventHandler(handler: SyslogServerSessionEventHandlerIF)
  /**
   * In this stub the handlers come back as a Scala Seq, while syslog4j's own config interface
   * returns a java.util.List.
   */
  def getEventHandlers: Seq[SyslogServerSessionEventHandlerIF]
}

trait SyslogServerEventIF {
  def getRaw: Array[Byte]
  def getHost: String
}

/** The value sessionOpened returns is the session passed to event, exception and sessionClosed. */
trait SyslogServerSessionEventHandlerIF {
  def initialize(server: SyslogServerIF)
  def sessionOpened(server: SyslogServerIF, socketAddress: SocketAddress): AnyRef
  def event(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, event: SyslogServerEventIF)
  def exception(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, exception: Exception)
  def sessionClosed(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, timeout: Boolean)
  def destroy(server: SyslogServerIF)
}
