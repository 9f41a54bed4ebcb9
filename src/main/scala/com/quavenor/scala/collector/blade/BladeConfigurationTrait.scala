/*
 * Declares a blade's configuration contract: an id, save requests, conversion to and from JSON
 * nodes and maps, and mutable multiline settings with defaults.
 */
package com.quavenor.scala.collector.blade

import org.codehaus.jackson.JsonNode

trait BladeConfigurationTrait {

  def id: Long

  def requestSave

  def toLocalConfiguration: JsonNode

  def toConfiguration: collection.mutable.Map[String, Any]

  def configure(configuration: Map[String, String])

  def localConfigure(bladeObject: JsonNode)

  var multilineProcessingEnabled: Boolean = true

  var useAutolineMatching: Boolean = true

  var manualPrefixRegexp: String = ""

  var trainingSetSize: Int = 1000

}
