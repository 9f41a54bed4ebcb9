// Stand-in for the syslog4j 0.9.46 server API, written from this project's calls.
package org.productivity.java.syslog4j.server.impl.net.tcp

import java.io.{BufferedInputStream, ByteArrayOutputStream, IOException}
import java.net.{InetAddress, ServerSocket, Socket}
import java.util.concurrent.ConcurrentHashMap
import org.productivity.java.syslog4j.server.impl.AbstractSyslogServer
import org.productivity.java.syslog4j.server.impl.event.SyslogServerEvent
import org.productivity.java.syslog4j.server.impl.net.AbstractNetSyslogServerConfig
import scala.collection.JavaConversions._

class TCPNetSyslogServerConfig extends AbstractNetSyslogServerConfig {
  def getSyslogServerClass = classOf[TCPNetSyslogServer]
}

/** Each connection is a session; each line it sends (LF or CRLF ended) is one event. */
class TCPNetSyslogServer extends AbstractSyslogServer {
  private var serverSocket: ServerSocket = null
  private val sockets = ConcurrentHashMap.newKeySet[Socket]()

  def initialize() {}

  def run() {
    try {
      val host = syslogServerConfig.getHost
      serverSocket = new ServerSocket(syslogServerConfig.getPort, 50, if (host == null) null else InetAddress.getByName(host))
    } catch {
      case e: IOException =>
        AbstractSyslogServer.handleException(null, this, null, e)
        return
    }
    AbstractSyslogServer.handleInitialize(this)
    while (!serverSocket.isClosed) {
      try {
        val socket = serverSocket.accept
        sockets.add(socket)
        val t = new Thread(new Runnable { def run() { serve(socket) } }, "SyslogServer: tcp " + socket.getRemoteSocketAddress)
        t.setDaemon(syslogServerConfig.isUseDaemonThread)
        t.start()
      } catch {
        case e: IOException => if (!serverSocket.isClosed) AbstractSyslogServer.handleException(null, this, null, e)
      }
    }
    AbstractSyslogServer.handleDestroy(this)
  }

  private def serve(socket: Socket) {
    val address = socket.getRemoteSocketAddress
    val sessions = syslogServerConfig.getEventHandlers.map(h => (h, h.sessionOpened(this, address)))
    val line = new ByteArrayOutputStream
    def emit() {
      val bytes = line.toByteArray
      val len = if (bytes.length > 0 && bytes.last == '\r') bytes.length - 1 else bytes.length
      line.reset()
      if (len > 0) {
        val event = new SyslogServerEvent
        event.initialize(bytes, len, socket.getInetAddress)
        sessions.foreach { case (h, s) => h.event(s, this, address, event) }
      }
    }
    try {
      val in = new BufferedInputStream(socket.getInputStream)
      var b = in.read
      while (b != -1) {
        // Only LF ends a line here, with one CR before it dropped; syslog4j's own TCP server reads
        // lines with BufferedReader.readLine, which also ends a line at a lone CR.
        if (b == '\n') emit() else line.write(b)
        b = in.read
      }
      emit()
    } catch {
      case e: IOException => if (!socket.isClosed) sessions.foreach { case (h, s) => h.exception(s, this, address, e) }
    } finally {
      socket.close()
      sockets.remove(socket)
      sessions.foreach { case (h, s) => h.sessionClosed(s, this, address, false) }
    }
  }

  override def shutdown() {
    super.shutdown()
    if (serverSocket != null) serverSocket.close()
    sockets.foreach(_.close())
  }
}
