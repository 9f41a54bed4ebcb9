package com.quavenor.scala.collector.blade

import com.quavenor.scala.collector.FileInput
import org.codehaus.jackson.JsonNode

class LocalCatFileBlade(val bladeManager: BladeManager) extends Blade(bladeManager, inputsHandler = new OneThreadPerInputHandler) {
  override def parse(configuration: Map[String, Any]) = {
    // When sleepTime is absent it falls back to "-1". Exactly one input is always returned.
    new FileInput(this, configuration("fileName").asInstanceOf[String], configuration.getOrElse("sleepTime", "-1").asInstanceOf[String].toLong) :: Nil
  }

  override def localParse(bladeObject: JsonNode) = {
    // Every key must be present here, since get returns null for a missing field. The multiline
    // settings come first, as the input reads them when it is built.
    multilineProcessingEnabled = bladeObject.get("multilineProcessingEnabled").getBooleanValue
    useAutolineMatching = bladeObject.get("useAutolineMatching").getBooleanValue
    manualPrefixRegexp = bladeObject.get("manualPrefixRegexp").getTextValue
    new FileInput(this, bladeObject.get("fileName").getTextValue, bladeObject.get("sleepTime").getIntValue)  :: Nil
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    // Relies on parse and localParse always building exactly one FileInput.
    val input = inputs.head.asInstanceOf[FileInput]
    bladeObject.put("fileName", input.fileName)
    bladeObject.put("sleepTime", input.sleepTime)
    bladeObject.put("multilineProcessingEnabled", multilineProcessingEnabled)
    bladeObject.put("useAutolineMatching", useAutolineMatching)
    bladeObject.put("manualPrefixRegexp", manualPrefixRegexp)
    bladeObject
  }
}
