/*
 * Receives syslog messages over UDP or TCP through syslog4j and pushes each event into the input's
 * pipeline. There a converter turns the event into a CollectorMessage, then a buffering processor
 * and a counter processor handle it. start picks a server config by protocol, registers the inner
 * EventHandler and runs the server on its own thread. The handler's event callback feeds the
 * pipeline. The converter reads the shared metadata and the hostOverriden flag, which
 * overrideMetaData sets.
 */
package com.quavenor.scala.collector

import com.quavenor.scala.collector.blade.Blade
import java.net.SocketAddress
import org.productivity.java.syslog4j.server._
import com.quavenor.scala.collector.input.{Input, MessageGroup, Metadata}
import com.quavenor.scala.collector.input.processor.CounterProcessor
import com.quavenor.scala.collector.input.udp.UDPSyslogServerConfig
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging
import org.productivity.java.syslog4j.util.SyslogUtility
import com.quavenor.interchange.collector.v1.{CollectorMetadata, CollectorMessage, CollectorMetric}
import java.nio.ByteBuffer
import org.apache.avro.util.Utf8
import impl.net.tcp.TCPNetSyslogServerConfig
import com.quavenor.util.scala.pipeline.{Wire, Processor, Pipeline}

/**
 * Two instances are equal when their protocols match ignoring case and their ports are equal.
 */
class SyslogInput(bladeConfiguration: Blade, var protocol: String, var port: Int,
                  encoding: String = "UTF-8", raw: Boolean = true)
  extends Input[SyslogServerEventIF] with Logging {
  var syslogServer: SyslogServerIF = null
  /**
   * Only overrideMetaData sets this, and it never resets it; once true, the converter ignores the
   * host carried by events.
   */
  var hostOverriden = false

  def getBladeConfiguration = bladeConfiguration

  def messageReceived(event: SyslogServerEventIF) {
    pipeline << event
  }

  override def start {
    info("Starting syslog input for protocol %s at port %d".format(protocol, port))
    super.start
    val syslogProtocol = protocol.toLowerCase
    // The protocol is compared in lower case, so "UDP" and "udp" both work; any other value throws
    // before a server is created.
    val config = if (syslogProtocol == "udp") {
      new UDPSyslogServerConfig
    } else if (syslogProtocol == "tcp") {
      new TCPNetSyslogServerConfig
    } else {
      throw new RuntimeException("Unrecognized protocol: '%s'".format(protocol))
    }
    config.setPort(port)
    config.addEventHandler(new EventHandler())

    val syslogServerClass = config.getSyslogServerClass
    // The server class is taken from the chosen config and created reflectively, then cast to the
    // syslog4j server interface.
    syslogServer = syslogServerClass.newInstance.asInstanceOf[SyslogServerIF]
    syslogServer.initialize(syslogProtocol, config)

    val thread = new Thread(syslogServer)
    thread.setName("SyslogServer: " + syslogProtocol)
    thread.setDaemon(syslogServer.getConfig.isUseDaemonThread)

    // A priority of -1 or lower leaves the thread's default priority in place.
    if (syslogServer.getConfig.getThreadPriority > -1) {
      thread.setPriority(syslogServer.getConfig.getThreadPriority)
    }
    syslogServer.setThread(thread)
    thread.start
  }

  override def stop {
    info("Stopping syslog input....")
    super.stop
    // The null check covers stop being called before start has created a server.
    if (syslogServer != null) {
      // Waits 500 ms before shutting the server down.
      SyslogUtility.sleep(500)
      syslogServer.shutdown()
    }
  }

  def safeRun {
    // Polls the running flag every 500 ms.
    while (running) {
      Util.sleep(500) // keeps this thread alive while the input is running
    }
  }

  def category = "syslog"

  def name = {
    "syslog"
  }

  def addMetrics(collectorMetric: CollectorMetric) = {}

  class EventHandler extends SyslogServerSessionEventHandlerIF {
    def initialize(server: SyslogServerIF) {
      info("Received event: Initialize, with server: %s\n", server)
    }

    def sessionOpened(server: SyslogServerIF, socketAddress: SocketAddress): AnyRef = {
      info("Received event: Session opened, with server %s, socketAddress: %s\n", server, socketAddress)
      // The empty List becomes the session object passed back to later callbacks.
      List()
    }

    def event(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, event: SyslogServerEventIF) {
      messageReceived(event)
      debug("Received event: Event, with session %s, server %s, socketAddress: %s, event: %s\n", session, server, socketAddress, event)
    }

    def exception(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, exception: Exception) {
      error(exception, "Received event: Exception, with session %s, server %s, socketAddress %s\n", session, server, socketAddress)
    }

    def sessionClosed(session: AnyRef, server: SyslogServerIF, socketAddress: SocketAddress, timeout: Boolean) {
      info("Received event: Session Closed, with session %s, server %s, socketAddress %s\n", session, server, socketAddress)
    }

    def destroy(server: SyslogServerIF) {
      info("Received event: Destroy, with server %s\n", server)
    }
  }

  override def equals(that: Any) = that match {
    case t: SyslogInput => t.protocol.equalsIgnoreCase(protocol) && t.port == port
    case _ => false
  }
  /**
   * Lowercasing the protocol keeps hashCode consistent with the case-insensitive equals, so
   * ("UDP", 514) and ("udp", 514) hash alike.
   */
  override def hashCode() = 41 * protocol.toLowerCase.hashCode + port.hashCode

  class SyslogEventToMessageConverter extends Processor[SyslogServerEventIF, CollectorMessage] {
    def createMessage(event: SyslogServerEventIF): CollectorMessage = {
      //todo: Handle Raw messages. Convert from byte[] to char[] so that we can create the payload.
      val payload = Util.asString(event.getRaw, encoding)

      val message = new CollectorMessage
      message.messageTime = System.currentTimeMillis
      message.format = new Utf8("plain")
      message.encoding = new Utf8("UTF8")
      val bytes: Array[Byte] = payload.getBytes("UTF8")
      message.payloadSize = bytes.length
      message.payload = ByteBuffer.wrap(bytes)

      val fromEvent = event.getHost
      // The event's host is used unless the host was overridden or the event host is null or
      // empty. In those cases the input's metadata host is used.
      val metaHost = if (hostOverriden || fromEvent == null || fromEvent.isEmpty) {
        metadata.host.toString
      } else {
        fromEvent
      }

      message.metadata = Metadata(metaHost, metadata.category.toString, metadata.name.toString)

      message
    }

    override def process(in: Wire[SyslogServerEventIF], event: SyslogServerEventIF, outs: Seq[Wire[CollectorMessage]]) {
      // The outs argument is ignored and the message is handed to send.
      send(createMessage(event))
    }
  }

  /**
   * Wires converter, then buffering, then counter, and returns the counter as the last processor
   * in the chain.
   */
  override def configurePipeline(p: Pipeline[SyslogServerEventIF]): Processor[_, MessageGroup] = {
    val counterProcessor: CounterProcessor = new CounterProcessor()

    val buffering = createBufferingProcessor
    p.connect(makeConverter, buffering)
    p.connect(buffering, counterProcessor)

    counterProcessor
  }

  override def makeConverter: Processor[SyslogServerEventIF, CollectorMessage] = {
    new SyslogEventToMessageConverter()
  }

  override def overrideMetaData(cmd: CollectorMetadata) {
    // The host is captured before the super call so that a change made by the override can be
    // detected.
    val origHost = metadata.host
    super.overrideMetaData(cmd)
    val host = metadata.host
    if (origHost != host) {
      hostOverriden = true
    }
  }

}
