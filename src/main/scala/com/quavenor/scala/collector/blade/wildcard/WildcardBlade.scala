/*
 * An abstract blade that collects log files matching a wildcard path expression, minus a
 * comma-separated blacklist. Settings come either from a string map (parse) or from persisted JSON
 * (localParse). Both paths set the shared configuration fields, pass thread and tail settings to
 * the WildcardInputsHandler, and then call configScanner, which creates or reconfigures the
 * DirectoryScanner that feeds that handler. localParse also rebuilds inputs from saved file
 * records, which toConfiguration writes back out. start and stop drive the scanner only when the
 * running state actually changes.
 */
package com.quavenor.scala.collector.blade.wildcard

import org.codehaus.jackson.JsonNode
import com.quavenor.scala.collector._
import com.quavenor.scala.collector.blade._
import com.quavenor.scala.collector.input._

import collection.mutable
import collection.immutable.Map
import com.quavenor.util.collector.WildcardPathValidator
import collection.JavaConversions._

/**
 * Blade receives null as its second argument, and the inputs handler is immediately replaced with
 * a wildcard handler, which the scanner's pipeline later feeds.
 */
abstract class WildcardBlade(val bladeManager: BladeManager) extends Blade(bladeManager, null) with WildcardBladeConfiguration {
  inputsHandler = new WildcardInputsHandler(this)

  /**
   * Null until configScanner first runs; start and stop dereference it, so parse or localParse
   * must run before start.
   */
  var scanner: DirectoryScanner = null

  def parse(configuration: Map[String, Any]) = {
    // Values must be Strings or the cast throws; only "true", in any case, enables the flag, and a
    // missing key gives false.
    multilineProcessingEnabled = configuration.get("multilineProcessingEnabled").getOrElse("false").asInstanceOf[String].equalsIgnoreCase("true")
    useAutolineMatching = configuration.get("useAutolineMatching").getOrElse("false").asInstanceOf[String].equalsIgnoreCase("true")
    manualPrefixRegexp = configuration.get("manualPrefixRegexp").getOrElse("").asInstanceOf[String]

    // A missing key and zero both end as 36500; non-numeric text makes toInt throw
    // NumberFormatException.
    val maxAgeFromConfig = configuration.get("maxAge").getOrElse("36500").asInstanceOf[String].toInt
    maxAge = if (maxAgeFromConfig == 0) 36500 else maxAgeFromConfig

    val theMaxThreads = {
      val mx = configuration.get("maxThreads").getOrElse("10").asInstanceOf[String].toInt
      if (mx == 0) 10 else mx
    }
    val theForceTail = configuration.get("forceTail").getOrElse("false").asInstanceOf[String].equalsIgnoreCase("true")

    val handlerConfig = Map("maxThreads" -> theMaxThreads, "forceTail" -> theForceTail)
    inputsHandler.asInstanceOf[WildcardInputsHandler].configHandler(handlerConfig)

    pathExp = configuration.get("pathExpression").getOrElse("").asInstanceOf[String]
    WildcardPathValidator.validatePathExpression(pathExp)

    blacklist = configuration.get("blacklist").getOrElse("").asInstanceOf[String] // default to no blacklist
    if (!blacklist.isEmpty) {
      blacklist.split(',').foreach(bl => WildcardPathValidator.validatePathExpression(bl))
    }

    val si = configuration.get("scanInterval").getOrElse("1000").asInstanceOf[String].toInt
    scanInterval = if (si == 0) 1000 else si // default to 1000

    configScanner

    // The string form restores no inputs, unlike localParse.
    Nil
  }

  /**
   * No defaults here: a missing key makes get return null and the following call throw, and a zero
   * maxAge or scanInterval is kept as is.
   */
  def localParse(configuration: JsonNode): Iterable[Input[_]] = {
    multilineProcessingEnabled = configuration.get("multilineProcessingEnabled").getBooleanValue
    useAutolineMatching = configuration.get("useAutolineMatching").getBooleanValue
    manualPrefixRegexp = configuration.get("manualPrefixRegexp").getTextValue

    maxAge = configuration.get("maxAge").getIntValue

    val theMaxThreads = configuration.get("maxThreads").getIntValue
    val theForceTail = configuration.get("forceTail").getBooleanValue

    val handlerConfig = Map("maxThreads" -> theMaxThreads, "forceTail" -> theForceTail)
    inputsHandler.asInstanceOf[WildcardInputsHandler].configHandler(handlerConfig)

    pathExp = configuration.get("pathExpression").getTextValue
    blacklist = configuration.get("blacklist").getTextValue
    scanInterval = configuration.get("scanInterval").getIntValue

    configScanner

    val fileNode = configuration.get("files")
    if (fileNode == null)
      Nil
    else {
      // Each record becomes an input holding its saved fingerprint, name, pointer and fpBytesUsed,
      // with training state set after creation.
      fileNode.getElements.map({ n =>
        // A record without a pointer resumes from the file start.
        val pointer = if (n.get("pointer") == null) 0L else n.get("pointer").getLongValue
        val input = createInput(new PersistedFileInfo(n.get("fingerPrint").getTextValue, n.get("name").getTextValue,
          pointer, n.get("fpBytesUsed").getIntValue))
        input.isInTraining = n.get("isInTraining").getBooleanValue
        input.trainedPrefix = n.get("trainedPrefix").getTextValue
        input
      }).toIterable
    }
  }

  override def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration
    // Every input is cast to ResumableLogFileInput, so any other input type throws
    // ClassCastException; the keys match what localParse reads back.
    bladeObject.put("files", inputs.map(i => Map("name" -> i.name, "fingerPrint" -> i.asInstanceOf[ResumableLogFileInput].fingerPrint,
      "isInTraining" -> i.asInstanceOf[ResumableLogFileInput].isInTraining, "trainedPrefix" -> i.asInstanceOf[ResumableLogFileInput].trainedPrefix,
      "pointer" -> i.currentPosition.toLong,
      "fpBytesUsed" -> i.asInstanceOf[ResumableLogFileInput].fpBytesUsed
    )))
    bladeObject.put("multilineProcessingEnabled", multilineProcessingEnabled)
    bladeObject.put("useAutolineMatching", useAutolineMatching)
    bladeObject.put("manualPrefixRegexp", manualPrefixRegexp)
    bladeObject.put("pathExpression", pathExp)
    bladeObject.put("blacklist", blacklist)
    bladeObject.put("scanInterval", scanInterval)
    bladeObject.put("maxAge", maxAge)
    bladeObject.put("maxThreads", maxThreads)
    bladeObject.put("forceTail", forceTail)
    bladeObject
  }

  /**
   * Synchronized so concurrent configuration calls create at most one scanner; later calls only
   * reconfigure it with the current fields.
   */
  private def configScanner {
    val config: Map[String, _] = Map("pathExp" -> pathExp, "bladeId" -> id, "blacklist" -> blacklist, "scanInterval" -> scanInterval)
    synchronized {
      if (scanner == null) {
        scanner = new DirectoryScanner(config)
        scanner.setPipeLine(SingletonPipeline(inputsHandler.asInstanceOf[WildcardInputsHandler]))
      } else {
        scanner.reconfig(config)
      }
    }
  }

  override def start = {
    // Captured before super.start so a repeated start does not start the scanner twice.
    val wasRunning = running
    super.start
    if (!wasRunning) {
      scanner.start
    }
  }

  override def stop(timeToWaitForThreadStop: Int) = {
    // Captured before super.stop so the scanner stops only when the blade was running.
    val wasRunning = running
    super.stop(timeToWaitForThreadStop)
    if (wasRunning) {
      scanner.stop
    }
  }

}
