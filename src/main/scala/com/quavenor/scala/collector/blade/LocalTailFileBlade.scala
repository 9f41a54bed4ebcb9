/*
 * Configures a blade that tails local files, one FileTailInput per file. parse builds inputs from
 * a string map with a comma-separated fileNames list; localParse rebuilds them from saved JSON
 * with each file's position and training state, which toConfiguration writes back.
 */
package com.quavenor.scala.collector.blade

import com.quavenor.scala.collector.FileTailInput
import com.quavenor.scala.collector.input.Input
import org.codehaus.jackson.JsonNode
import collection.JavaConversions._

class LocalTailFileBlade(val bladeManager: BladeManager) extends Blade(bladeManager, inputsHandler = new OneThreadPerInputHandler) {
  override def parse(configuration: Map[String, Any]): Iterable[Input[_]] = {
    // A missing flag defaults to false, and only the text "true" in any case turns it on, so "yes"
    // or "1" leave it off.
    multilineProcessingEnabled = (configuration.getOrElse("multilineProcessingEnabled", "false").asInstanceOf[String].equalsIgnoreCase("true"))
    useAutolineMatching = (configuration.getOrElse("useAutolineMatching", "false").asInstanceOf[String].equalsIgnoreCase("true"))
    manualPrefixRegexp = configuration.getOrElse("manualPrefixRegexp", "").asInstanceOf[String]
    // "a.log, b.log" gives two inputs, the second named " b.log", since names are not trimmed.
    configuration("fileNames").asInstanceOf[String].split(",").map( new FileTailInput(this, _))
  }

  override def localParse(configuration: JsonNode) = {
    multilineProcessingEnabled = configuration.get("multilineProcessingEnabled").getBooleanValue
    useAutolineMatching = configuration.get("useAutolineMatching").getBooleanValue
    manualPrefixRegexp = configuration.get("manualPrefixRegexp").getTextValue

    configuration.get("files").getElements.map(n => {
      // A file with no saved pointer starts at 0; isInTraining and trainedPrefix keep the input's
      // own values when absent.
      val pointer = if (n.get("pointer") == null) 0 else n.get("pointer").getLongValue
      val input: FileTailInput = new FileTailInput(this, n.get("name").getTextValue, pointer)
      if (n.get("isInTraining") != null) {
        input.isInTraining = n.get("isInTraining").getBooleanValue
      }
      if (n.get("trainedPrefix") != null) {
        input.trainedPrefix = n.get("trainedPrefix").getTextValue
      }
      input
    }).toIterable
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    bladeObject.put("files", inputs.map((i) => Map("name" -> i.name, "pointer" -> i.currentPosition.toLong, "isInTraining" -> i.asInstanceOf[FileTailInput].isInTraining, "trainedPrefix" -> i.asInstanceOf[FileTailInput].trainedPrefix)))
    bladeObject.put("multilineProcessingEnabled", multilineProcessingEnabled)
    bladeObject.put("useAutolineMatching", useAutolineMatching)
    bladeObject.put("manualPrefixRegexp", manualPrefixRegexp)

    bladeObject
  }
}
