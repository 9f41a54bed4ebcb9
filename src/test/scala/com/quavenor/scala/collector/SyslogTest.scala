package com.quavenor.scala.collector

import java.io.File
import java.net.{DatagramPacket, DatagramSocket, InetAddress, ServerSocket, Socket}

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.blade.{Blade, SyslogBlade}
import com.quavenor.scala.collector.input.NoParsingRawSyslogServerEvent
import org.codehaus.jackson.map.ObjectMapper
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable
import scala.util.Try

class SyslogTest {
  val localhost = InetAddress.getByName("127.0.0.1")

  @Test
  def udpAndTcpLinesReachTheServiceAndBladesReloadFromTheirJson() {
    val service = new RunningService()
    val home = tempDir("home")
    val udp = { val s = new DatagramSocket(0); try s.getLocalPort finally s.close() }
    val tcp = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    register(service, home, "syslog", """{"name": "u", "type": "Syslog", "protocol": "udp", "port": "%d"}""".format(udp),
      """{"name": "t", "type": "Syslog", "protocol": "TCP", "port": "%d", "sourceHostName": "relay"}""".format(tcp))

    val out = new DatagramSocket()
    var tcpSent = false
    def arrived(host: String, payload: String) = service.lines("messages.log").exists(l =>
      l.contains(" host=%s name=syslog category=syslog ".format(host)) && l.endsWith(" payload=" + payload))
    assertTrue(eventually(30000) {
      val line = "<13>udp line".getBytes
      out.send(new DatagramPacket(line, line.length, localhost, udp))
      if (!tcpSent) tcpSent = Try { val s = new Socket(localhost, tcp); s.getOutputStream.write("<13>tcp line\n".getBytes); s.close() }.isSuccess
      arrived("127.0.0.1", "<13>udp line") && arrived("relay", "<13>tcp line")
    })

    // What a restart does with each persisted file (BladeManager.localConfigure).
    val restored = new File(home, "config/blades").listFiles.map { f =>
      val json = new ObjectMapper().readTree(f)
      val blade = Blade(null, json, null)
      blade.localConfigure(json)
      blade
    }
    assertEquals(Set(new SyslogInput(null, "udp", udp), new SyslogInput(null, "tcp", tcp)), restored.flatMap(_.inputs).toSet)
    assertEquals(Set("", "relay"), restored.map(_.overrideSource.host.toString).toSet)
  }

  @Test
  def protocolIsMatchedInAnyCaseAndOthersAreRefused() {
    // The blade's inputs handler keys a hash map by input: a case-only change keeps the running input.
    assertTrue(mutable.HashSet(new SyslogInput(null, "udp", 1514)).contains(new SyslogInput(null, "UDP", 1514)))
    val message = "Unrecognized protocol: 'sctp'"
    val blade = new SyslogBlade(null)
    assertEquals(message, Try(blade.configure(Map("protocol" -> "sctp", "port" -> "1514"))).failed.get.getMessage)
    // BladeManager still persists the refused blade, with no input.
    assertFalse(blade.toLocalConfiguration.has("protocol"))
    assertEquals(message, Try(new SyslogInput(null, "sctp", 1514).start).failed.get.getMessage)
  }

  @Test
  def messageKeepsOnlyTheReceivedBytes() {
    val input = new SyslogInput(null, "udp", 0)
    val raw = "<13>caf\u00e9 up\u0000\u0000".getBytes("UTF-8")
    val m = new input.SyslogEventToMessageConverter().createMessage(new NoParsingRawSyslogServerEvent(localhost, raw, raw.length - 2))
    assertEquals("<13>caf\u00e9 up", new String(m.payload.array, "UTF-8"))
    assertEquals(12, m.payloadSize)
  }
}
