// Stand-in for the syslog4j 0.9.46 server API, written from this project's calls.
package org.productivity.java.syslog4j.server.impl.net

import org.productivity.java.syslog4j.server.{SyslogServerConfigIF, SyslogServerSessionEventHandlerIF}
import scala.collection.mutable

/** A null host listens on all interfaces. */
abstract class AbstractNetSyslogServerConfig extends SyslogServerConfigIF {
  var host: String = null
  var port: Int = 514
  private val handlers = mutable.ArrayBuffer[SyslogServerSessionEventHandlerIF]()

  def getHost = host
  def getPort = port
  def setPort(port: Int) { this.port = port }
  def getShutdownWait = 0L
  def isUseDaemonThread = true
  def getThreadPriority = -1
  def addEventHandler(handler: SyslogServerSessionEventHandlerIF) { handlers += handler }
  def getEventHandlers = handlers
}
