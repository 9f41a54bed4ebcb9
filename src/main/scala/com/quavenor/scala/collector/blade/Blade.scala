/*
 * Builds log-collection blades and runs their inputs. The Blade factory takes a class name or
 * numeric type code and wires the blade's own pipeline: a BladeMessageProcessor followed by the
 * collector pipeline. A blade is built, given a pipeline, configured from a string map or a JSON
 * node, then started and stopped. Configuring hands the parsed inputs to the inputs handler, which
 * starts new inputs at once only while the blade is running and halts inputs that are no longer
 * listed. OneThreadPerInputHandler gives each input its own InputThread. A blade's status is
 * derived from its inputs' running flags, and its settings serialize back to JSON with keys in
 * sorted order.
 */
package com.quavenor.scala.collector.blade

import java.util.Date

import com.quavenor.interchange.collector.v1.{BladeIdWithHeartbeatStatus, CollectorMetadata, CollectorMetric}
import com.quavenor.scala.collector.blade.win.WinEventLogBlade
import com.quavenor.scala.collector.blade.wildcard.LocalWildcardBlade
import com.quavenor.scala.collector.input.{Input, MessageGroup}
import com.quavenor.scala.interchange.collector.BladeType
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.Util
import com.quavenor.util.scala.pipeline.Pipeline
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ObjectNode

import scala.collection.mutable

object Blade {
  def apply(bladeManager: BladeManager,
            bladeType: Any,
            id: Long,
            name: String,
            collectorPipeline: Pipeline[MessageGroup] = null): Blade = {
    // A String is taken as a class name and loaded by reflection, so that class needs a
    // constructor taking only a BladeManager. An Int is decoded as a BladeType. Any other value,
    // including a Long or null, throws IllegalArgumentException.
    val blade = bladeType match {
      case cn: String =>
        Class.forName(cn).getDeclaredConstructor(classOf[BladeManager]).newInstance(bladeManager).asInstanceOf[Blade]

      case n: Int =>
        // Only six types are handled here, so any other decoded BladeType falls through this match
        // and throws a MatchError.
        BladeType.unapply(n).get match {
          case BladeType.LocalFileTail =>
            new LocalTailFileBlade(bladeManager)

          case BladeType.LocalFileCat =>
            new LocalCatFileBlade(bladeManager)

          case BladeType.SshFileTail =>
            new SshTailFileBlade(bladeManager)

          case BladeType.Syslog =>
            new SyslogBlade(bladeManager)

          case BladeType.LocalWildcard =>
            new LocalWildcardBlade(bladeManager)

          case BladeType.WinEventsLog =>
            new WinEventLogBlade(bladeManager)
        }
      case _ => throw new IllegalArgumentException("Unknown blade type '%s'".format(bladeType))
    }

    // The id is set after construction and copied to the inputs handler, which puts it into input
    // thread names.
    blade.id = id
    blade.name = name
    blade.inputsHandler.bladeId = id

    // With no pipeline the blade stays unwired until setMessagePipeline is called, and that call
    // must come before start.
    if (collectorPipeline != null) {
      blade.setMessagePipeline(collectorPipeline)
    }

    blade
  }

  /**
   * blade.type is read as text, so this path always uses the class-name branch, which matches what
   * toConfiguration writes. A missing key makes get return null, and the chained call then throws
   * NullPointerException.
   */
  def apply(bladeManager: BladeManager, bladeObject: JsonNode,
            messagePipeline: Pipeline[MessageGroup]): Blade = {
    this.apply(bladeManager,
      bladeObject.get("blade.type").getTextValue,
      bladeObject.get("blade.id").getLongValue,
      bladeObject.get("blade.name").getTextValue,
      messagePipeline)
  }
}

abstract class Blade(val manager: BladeManager,
                     var inputsHandler: BladeInputsHandler,
                     var id: Long = -1,
                     var name: String = "") extends Logging with BladeConfigurationTrait {
  
  /**
   * Set by setMessagePipeline and shared with the inputs handler.
   */
  var _pipeline: Pipeline[MessageGroup] = null
  var running = false
  /**
   * Host and category overrides for incoming messages. An empty or null field means no override.
   */
  val overrideSource = new CollectorMetadata

  def setMessagePipeline(collectorPipeline: Pipeline[MessageGroup]) {
    if (running) {
      throw new IllegalStateException("Cannot change pipeline while the blade is running")
    }
    _pipeline = new Pipeline[MessageGroup]
    // Each message group passes through this blade's processor before it reaches the collector
    // pipeline.
    _pipeline.connect(new BladeMessageProcessor(this), collectorPipeline)
    inputsHandler.bladePipeline = _pipeline
  }

  def start {
    if (!running) {
      info("Starting blade %d: '%s'", id, name)
      inputsHandler.start
      running = true
      info("Blade is running: '%s'", name)
    }
  }

  /**
   * The grace period follows the rules in InputThread.halt: positive waits, zero waits for ever,
   * negative interrupts.
   */
  def stop(timeToWaitForThreadStop: Int) {
    if (running) {
      info("Stopping blade: '%s'", name)
      inputsHandler.stop(timeToWaitForThreadStop)
      running = false
      info("Blade is down: '%s'", name)
    }
  }

  /**
   * Ensures a missing manager is logged only on the first save request, not on every one.
   */
  private var managerNullLogged: Boolean = false
  def requestSave {
    if (manager == null) {
      if (!managerNullLogged) {
        managerNullLogged = true
        error("Attention: bladeManager null for blade %016X".format(id))
      }
    } else {
      manager.requestSave(this)
    }
  }

  def getHeartbeat(): BladeIdWithHeartbeatStatus = {
    val bladeBeat: BladeIdWithHeartbeatStatus = new BladeIdWithHeartbeatStatus
    bladeBeat.id = id
    bladeBeat.status = status.toString
    bladeBeat.heartbeat = System.currentTimeMillis
    debug("Blade heartbeat collected for blade %016X at %s", id, new Date(bladeBeat.heartbeat).toString)
    bladeBeat
  }

  def overrideSourceMetadata(inputSource: CollectorMetadata) {
    // Only non-empty overrides replace the input's values. For example, with host "web1" and
    // category "", only the host is replaced.
    if (overrideSource.host != null && !overrideSource.host.equals("")) inputSource.host = overrideSource.host
    if (overrideSource.category != null && !overrideSource.category.equals("")) inputSource.category = overrideSource.category
  }

  /**
   * Absent multiline options keep their current values. An absent sourceHostName or sourceCategory
   * resets that override to "". A boolean option that is not true or false throws from toBoolean.
   */
  def configure(configuration: Map[String, String]) {
    configuration.get("multilineProcessingEnabled") foreach { o =>
      multilineProcessingEnabled = o.toBoolean
    }
    configuration.get("useAutolineMatching") foreach { o =>
      useAutolineMatching = o.toBoolean
    }
    configuration.get("manualPrefixRegexp") foreach { o =>
      manualPrefixRegexp = o
    }

    overrideSource.host = configuration.getOrElse("sourceHostName", "")
    overrideSource.category = configuration.getOrElse("sourceCategory", "")

    val inputs = parse(configuration)
    // The running flag decides whether new inputs start now or wait for the next start.
    inputsHandler.handleInputs(inputs, running)
    inputsHandler.updateMetaData(overrideSource)

    if (manager != null) this.requestSave
  }

  /**
   * The override fields are read inside the loop, so they are set only when at least one input was
   * parsed. Unlike configure, this method does not request a save.
   */
  def localConfigure(bladeObject: JsonNode) {
    val inputs = localParse(bladeObject)
    inputs foreach {
      i =>
        var temp = bladeObject.get("blade.sourceHostName")
        if (temp != null) overrideSource.host = temp.getTextValue
        temp = bladeObject.get("blade.sourceCategory")
        if (temp != null) overrideSource.category = temp.getTextValue
    }
    inputsHandler.handleInputs(inputs, running)
    inputsHandler.updateMetaData(overrideSource)
  }

  def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = new mutable.HashMap[String, Any]
    bladeObject.put("blade.id", id)
    bladeObject.put("blade.name", name)
    // The class name is stored so that Blade.apply can rebuild the same subclass from this key.
    bladeObject.put("blade.type", this.getClass.getName)
    bladeObject.put("blade.sourceHostName", overrideSource.host)
    bladeObject.put("blade.sourceCategory", overrideSource.category)
    bladeObject
  }

  def toJsonObject(config: scala.collection.Map[String, Any]): ObjectNode = {
    val jsonObject: ObjectNode = new ObjectMapper().createObjectNode
    // Entries are sorted by key so the JSON has a stable field order.
    config.toList sortWith ((left, right) => (left._1 < right._1)) foreach (e => {
      e._2 match {
        // Map is tested before Iterable because a Map is also Iterable. Type parameters are
        // erased, so only the Map-ness of a value is checked.
        case map: Map[String, Any] => jsonObject.put(e._1, toJsonObject(map))

        case ite: Iterable[Any] =>
          val node = jsonObject.putArray(e._1)
          ite.foreach {
            // An array element of any type not listed here throws a MatchError.
            _ match {
              case m: Map[String, Any] => node.add(toJsonObject(m))
              case x: Int => node.add(x)
              case x: Double => node.add(x)
              case x: Boolean => node.add(x)
              case x: Array[Byte] => node.add(x)
              case x: Long => node.add(x)
              case x: String => node.add(x)
              case x: Float => node.add(x)
            }
          }

        case x: Int => jsonObject.put(e._1, x)
        case x: Double => jsonObject.put(e._1, x)
        case x: Boolean => jsonObject.put(e._1, x)
        case x: Array[Byte] => jsonObject.put(e._1, x)
        case x: Long => jsonObject.put(e._1, x)
        case x: String => jsonObject.put(e._1, x)
        case x: Float => jsonObject.put(e._1, x)
        // A null value becomes a JSON null. Other unsupported values are logged and left out.
        case null => jsonObject.putNull(e._1)
        case anythingElse => error("Can't convert object " + anythingElse)
      }
    })
    jsonObject
  }

  def toLocalConfiguration: ObjectNode = {
    toJsonObject(toConfiguration)
  }

  def addAllMetrics(collectorMetric: CollectorMetric) {
    inputsHandler.addMetrics(collectorMetric)
  }

  /**
   * Identity is the id alone, so two blades with the same id are equal even if their types differ.
   */
  override def hashCode(): Int = {
    return this.id.hashCode
  }

  override def equals(obj: Any): Boolean = obj match {
    case ref: Blade => ref.id == this.id
    case _ => false
  }

  def inputs: Iterable[Input[_]] = inputsHandler.inputs

  /**
   * Returns blade status:
   * - running, if all its inputs are running.
   * - warning, if some of its inputs are running.
   * - down, if all inputs are not running.
   */
  def status: BladeStatus.Value = {
    // The distinct running flags decide the status. {true,false} gives WARNING, {false} gives
    // DOWN, and {true} or no inputs at all give RUNNING.
    val stats = inputs.map(_.running).toSet
    if (stats.size > 1) BladeStatus.WARNING
    else if (stats.contains(false)) BladeStatus.DOWN
    else BladeStatus.RUNNING
  }

  def parse(configuration: Map[String, Any]): Iterable[Input[_]]
  def localParse(bladeObject: JsonNode): Iterable[Input[_]]
}

/**
 * Each value's name is the string sent in heartbeats through status.toString.
 */
object BladeStatus extends Enumeration {
  val RUNNING = Value("running")
  val WARNING = Value("warning")
  val DOWN    = Value("down")
}

class OneThreadPerInputHandler extends BladeInputsHandler with Logging {
  /**
   * Inputs are the keys, so an input equal to a known one reuses its existing InputThread.
   */
  private val threadMap = new mutable.HashMap[Input[_], InputThread]() with mutable.SynchronizedMap[Input[_], InputThread]

  override def handleInputs(inputs: Iterable[Input[_]], immediate: Boolean) {
    // The var is rebuilt with each removal, so threadMap itself is untouched. Whatever remains
    // afterwards are inputs no longer configured.
    var inputsToRemove = threadMap.keySet
    for (input <- inputs) {
      val thread = threadMap.getOrElseUpdate(input, new InputThread(bladeId, input))
      // The pipeline is reassigned on every call, including for inputs that already existed.
      thread.i.setBladePipeline(bladePipeline)
      if (immediate && !thread.i.running) thread.start
      inputsToRemove -= input
    }
    inputsToRemove foreach {
      threadMap.remove(_) match {
        // A dropped input is interrupted at once, with no grace period.
        case Some(thread) => thread.halt(-1)
        case None => Util.noop
      }
    }
  }

  override def start {
    // stop cleared each input's pipeline
    threads map { t => t.i.setBladePipeline(bladePipeline); t start }
  }

  override def stop(gracePeriod: Int) {
    threads foreach { _ halt(gracePeriod) }
  }

  override def inputs: Iterable[Input[_]] = {
    threadMap.keys
  }

  private def threads = threadMap.values
}

/**
 * The input is run as the thread's Runnable. halt can be called before start and then only stops
 * the input.
 */
class InputThread(bladeId: Long, val i: Input[_]) {
  var thread: Thread = null
  def start {
    thread = new Thread(i, "Blade: %016X - %s".format(bladeId, i.name))
    // The input is started on the caller's thread before the new thread begins running it.
    i.start
    thread.start
  }

  // Positive waits that long and then interrupts, zero waits indefinitely, negative interrupts at once.
  def halt(timeToWaitForThreadStopInMillis: Int) {
    // The input is told to stop first, so a thread that ends by itself within the wait is not
    // interrupted.
    i.stop
    if (thread != null) {
      if (timeToWaitForThreadStopInMillis > 0) {
        thread.join(timeToWaitForThreadStopInMillis)
        if (thread.isAlive) {
          thread.interrupt
        }
      } else if (timeToWaitForThreadStopInMillis == 0) {
        thread.join
      } else {
        thread.interrupt
      }
    }
  }
}

/**
 * Import this to treat a JsonNode lookup as an Option, where a null node such as a missing field
 * becomes None.
 */
object JsonNode2Option {
  implicit def jsonNodeString2OptionString(n: JsonNode): Option[String] = {
    if (n == null) None else Some(n.getTextValue)
  }
}
