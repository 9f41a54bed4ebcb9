package com.quavenor.scala.collector.blade

import com.quavenor.scala.collector.SyslogInput
import org.codehaus.jackson.JsonNode

/**
 * One syslog input listening on "protocol" (udp or tcp, any case) at "port".
 */
class SyslogBlade(val bladeManager: BladeManager) extends Blade(bladeManager, inputsHandler = new OneThreadPerInputHandler) {
  override def parse(configuration: Map[String, Any]) = {
    syslogInput(configuration("protocol").asInstanceOf[String], configuration("port").asInstanceOf[String].toInt)
  }

  override def localParse(bladeObject: JsonNode) = {
    syslogInput(bladeObject.get("protocol").getTextValue, bladeObject.get("port").getIntValue)
  }

  // Refused here, with SyslogInput's own message, rather than when the input starts.
  private def syslogInput(protocol: String, port: Int) = {
    if (!Set("udp", "tcp").contains(protocol.toLowerCase)) {
      throw new RuntimeException("Unrecognized protocol: '%s'".format(protocol))
    }
    new SyslogInput(this, protocol, port) :: Nil
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    // One SyslogInput, or none when parse refused the configuration.
    inputs.foreach { i =>
      val input = i.asInstanceOf[SyslogInput]
      bladeObject.put("protocol", input.protocol)
      bladeObject.put("port", input.port)
    }
    bladeObject
  }
}
