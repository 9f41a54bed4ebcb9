/*
 * Receives syslog datagrams over UDP and passes each one, unparsed, to the syslog4j server's event
 * handlers. initialize resolves the configured host into bindAddress, and run then uses it to open
 * the socket. run keeps receiving until shutdown clears running and closes the socket, which also
 * unblocks a pending receive. createEvent wraps the bytes, their length and the sender address.
 */
package com.quavenor.scala.collector.input.udp

import java.io.IOException
import java.net._

import com.quavenor.scala.collector.input.NoParsingRawSyslogServerEvent
import com.quavenor.util.Util
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.scala.log.Logging
import org.productivity.java.syslog4j.server.SyslogServerConfigIF
import org.productivity.java.syslog4j.server.impl.AbstractSyslogServer

class UDPSyslogServer extends AbstractSyslogServer with ModuleConfiguration with Logging {

  /**
   * Requested OS receive buffer, 8 MiB by default; the OS may grant less, which run only logs.
   */
  private val DATAGRAM_BUFFER_SIZE: Int = config.getInt("collector.syslog.udp.datagramBufferSize", 8 * 1024 * 1024)
  /**
   * Per-datagram read buffer, 2 KiB by default; DatagramPacket cuts longer datagrams to this
   * length.
   */
  private val READ_BUFFER_SIZE: Int = config.getInt("collector.syslog.udp.readBufferSize", 2 * 1024)
  var datagramSocket: DatagramSocket = null
  /**
   * Null means listen on all local addresses; initialize sets it, so it must run before run.
   */
  var bindAddress: InetAddress = null
  // set by shutdown on another thread, so the receive loop must see the change
  @volatile var running: Boolean = false

  def run() {
    try {
      datagramSocket = new DatagramSocket(syslogServerConfig.getPort, bindAddress)
      datagramSocket.setReceiveBufferSize(DATAGRAM_BUFFER_SIZE)
      val receiveBufferSize: Int = datagramSocket.getReceiveBufferSize
      if (receiveBufferSize < DATAGRAM_BUFFER_SIZE) {
        error("Could not set the buffer size for the UDP socket to the requested size %d instead got %d",
          DATAGRAM_BUFFER_SIZE,
          receiveBufferSize)
      } else {
        info("Datagram buffer size is %d", receiveBufferSize)
      }
      running = true
    }
    catch {
      case e: SocketException =>
        error(e, "Could not open datagram socket at %s:%d", (if (syslogServerConfig.getHost == null) "*" else syslogServerConfig.getHost), syslogServerConfig.getPort)
        // Returns before handleInitialize, so the receive loop never starts.
        AbstractSyslogServer.handleException(null, this, null, e)
        return
    }
    AbstractSyslogServer.handleInitialize(this)
    while (running) {
      // A new array for each datagram, so each event gets its own array rather than one that the
      // next receive overwrites.
      val data = new Array[Byte](READ_BUFFER_SIZE)
      val packet: DatagramPacket = new DatagramPacket(data, READ_BUFFER_SIZE)
      try {
        datagramSocket.receive(packet)
        AbstractSyslogServer.handleEvent(null, this, packet, createEvent(syslogServerConfig, data, packet.getLength, packet.getAddress))
      }
      catch {
        case e: SocketException => {
          // A blocked receive throws once shutdown closes the socket; that expected exception is
          // not reported.
          if (!datagramSocket.isClosed) {
            AbstractSyslogServer.handleException(null, this, packet.getSocketAddress, e)
          }
        }
        case e: IOException => {
          AbstractSyslogServer.handleException(null, this, packet.getSocketAddress, e)
        }
      }
    }
    AbstractSyslogServer.handleDestroy(this)
  }

  def initialize() {
    try {
      bindAddress = if (syslogServerConfig.getHost == null) null else InetAddress.getByName(syslogServerConfig.getHost)
    }
    catch {
      case e: UnknownHostException => {
        throw new IllegalArgumentException("Could not bind to specified address: %s".format(syslogServerConfig.getHost), e)
      }
    }
  }

  override def shutdown() {
    super.shutdown
    running = false
    // The close below breaks any receive still blocked after the wait.
    if (syslogServerConfig.getShutdownWait > 0) {
      Util.sleep(syslogServerConfig.getShutdownWait)
    }
    if (datagramSocket != null && !datagramSocket.isClosed) {
      datagramSocket.close
    }
  }

  def createEvent(serverConfig: SyslogServerConfigIF, lineBytes: Array[Byte], lineBytesLength: Int, inetAddr: InetAddress): NoParsingRawSyslogServerEvent = {
    new NoParsingRawSyslogServerEvent(inetAddr, lineBytes, lineBytesLength)
  }
}
