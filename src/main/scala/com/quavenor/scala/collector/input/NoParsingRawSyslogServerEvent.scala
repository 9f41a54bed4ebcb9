package com.quavenor.scala.collector.input

import java.net.InetAddress
import org.productivity.java.syslog4j.server.impl.event.SyslogServerEvent

/**
  * We don't parse the syslog event, only keep the raw bytes and the source host.
  */
class NoParsingRawSyslogServerEvent(sourceAddress: InetAddress,
                                          raw: Array[Byte], len: Int) extends SyslogServerEvent {
  initialize(raw, len, sourceAddress);

  // Assigned after initialize so host ends up as the sender's IP text; getHostAddress does no
  // reverse DNS lookup.
  super.host = sourceAddress.getHostAddress
}
