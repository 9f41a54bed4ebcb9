/*
 * Builds Windows event-log inputs for a collector blade from three sources. parse turns a
 * configuration map into one input per host and reuses a known host's log positions. localParse
 * rebuilds inputs from saved JSON, including stored position strings. toConfiguration writes
 * credentials, the watch list and per-host positions back in the shape localParse reads.
 * WinEventExecutor lazily creates the shared thread pools, and shutdown releases them.
 */
package com.quavenor.scala.collector.blade.win

import com.quavenor.scala.collector.blade.{Blade, BladeManager, OneThreadPerInputHandler}
import com.quavenor.scala.collector.input.Input
import com.quavenor.util.Util
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.configuration.ModuleConfiguration
import java.util.concurrent.{ExecutorService, Executors, ScheduledExecutorService}
import java.util.concurrent.atomic.AtomicReference
import org.codehaus.jackson.JsonNode

class WinEventLogBlade(val bladeManager: BladeManager) extends Blade(bladeManager, new OneThreadPerInputHandler()) {

  private var username: String = null
  private var password: String = null
  private var domain: String = null
  private var watchList: Map[String, Boolean] = Map()
  val linePattern = "(.+):(.+)".r

  override def parse(configuration: (Map[String, Any])): Iterable[WinEventLogInput] = {

    // Without a hosts key nothing is returned, and the stored credentials and watch list stay as
    // they were.
    if(configuration.get("hosts").isEmpty) {
      info("No host specified for blade %016Xd".format(id))
      return Nil
    }

    // On the first call the fields are null, so each equals check fails and a reset is always
    // flagged.
    var needReset = false
    if (!configuration("username").asInstanceOf[String].equals(username)) {
      needReset = true
      username = configuration("username").asInstanceOf[String]
    }
    if (!configuration("domain").asInstanceOf[String].equals(domain)) {
      needReset = true
      domain = configuration("domain").asInstanceOf[String]
    }
    if (!configuration("password").asInstanceOf[String].equals(password)) {
      needReset = true
      password = configuration("password").asInstanceOf[String]
    }

    val onList = configuration("enabledLogFiles").asInstanceOf[String].split(",").map(
      logfile => logfile -> true).toMap
    val offList = configuration("disabledLogFiles").asInstanceOf[String].split(",").map(
      logfile => logfile -> false).toMap
    // offList is added after onList, so a file named in both ends up disabled: enabled "a,b" and
    // disabled "b" give a->true, b->false. Splitting an empty string yields one empty name, which
    // is dropped here.
    val newWatchList = (onList ++ offList).filterKeys {
      key => {
        if(key != null && !key.trim.isEmpty) {
          true
        } else {
          false
        }
      }
    }

    if (!needReset) {
      needReset = watchList match {
        case null => newWatchList != null
        case _ => watchList != newWatchList
      }
    }
    watchList = newWatchList

    // Create default LogEventRange for each enabled log file, new ones for every host that asks
    def defaultLogRanges = onList.map(lf => lf._1 ->  (new LogEventRange(0, 0, 0))).toMap

    // Existing inputs are keyed by host, so when a host appears twice, the later input wins.
    val existingInputs = inputs.map(_.asInstanceOf[WinEventLogInput]).map( input => {
      input.host -> input
    }).toMap

    // reset all the input first to make sure all the other setting is the same
    if (needReset) {
      // Handing the handler an empty set drops every current input. New inputs then start with the
      // changed credentials or watch list instead of running beside the old ones.
      inputsHandler.handleInputs(Set(), immediate = false)
    }

    // Reuse existing position if possible
    configuration("hosts").asInstanceOf[String]
      .split(",")
      .map(host =>
        existingInputs.get(host) match {
          // A known host keeps its managed log positions. A new host gets defaultLogRanges, which
          // is a def, so each host receives its own fresh zero ranges for the enabled files.
          case Some(input) => new WinEventLogInput(this, host, domain, username, password, watchList, input.getManagedLogFiles)
          case None => new WinEventLogInput(this, host, domain, username, password, watchList, defaultLogRanges)
        }
      ).toIterable
  }

  override def localParse(configuration: JsonNode): Iterable[Input[_]] = {
    import scala.collection.JavaConversions._

    // No password is read here, which is why each rebuilt input is marked noCredential below.
    username = configuration.get("username").getTextValue
    domain = configuration.get("domain").getTextValue
    watchList = configuration.get("watchList").getElements.map(node => {
      node.get("logfile").getTextValue -> node.get("enabled").getBooleanValue
    }).toMap

    val hostsNode = configuration.get("hosts")
    // Saved JSON without a hosts array yields no inputs, but the credentials and watch list above
    // are still replaced.
    if (hostsNode == null) {
      Nil
    } else {
      hostsNode.getElements.map(hostNode => {
        val posNode = hostNode.get("pos")
        var logRanges = Map[String, LogEventRange]()
        if (posNode != null && posNode.getTextValue != null) {
          // The stored position looks like "file:range&file:range". The greedy first group keeps
          // everything up to the last colon, so "a:b:c" gives key "a:b" and range "c". Entries
          // without a colon, such as an empty position, are left out.
          logRanges = posNode.getTextValue.split("&").map(_ match {
            case linePattern(k, v) => k -> LogEventRange(v)
            case _ => null
          }).filter(_ != null).toMap
        }
        val input = new WinEventLogInput(this, hostNode.get("host").getTextValue, domain, username, password, watchList, logRanges)
        input.noCredential = true
        input
      }).toIterable
    }
  }


  /**
   * The password is not written, and each host's pos comes from currentPosition in the
   * "file:range&file:range" form that localParse splits.
   */
  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    bladeObject.put("username", username)
    bladeObject.put("domain", domain)
    bladeObject.put("watchList", watchList.map(entry => Map[String, Any]("logfile" -> entry._1, "enabled" -> entry._2)))
    bladeObject.put("hosts", inputs.map(input => {
      val in = input.asInstanceOf[WinEventLogInput]
      Map[String, Any]("host" -> in.hostname, "pos" -> in.currentPosition)
    }))
    bladeObject
  }
}

object WinEventExecutor extends com.quavenor.util.scala.log.Logging with ModuleConfiguration {

  val _executor = new AtomicReference[ManagedThreadPool](null)
  val _scheduledService = new AtomicReference[ScheduledExecutorService](null)

  /**
   * Upper pool size comes from collector.winlog.maxThreads, defaulting to 16.
   */
  val maxThreads: Int = config.getInt("collector.winlog.maxThreads", 16)

  /**
   * Clearing each reference after shutdown lets the next executor or scheduledService call create
   * a new pool.
   */
  def shutdown: Unit = {
    _executor.get() match {
      case null => Util.noop
      case pool => {
        pool.getExecutorService.shutdown
        _executor.set(null)
      }
    }

    _scheduledService.get() match {
      case null => Util.noop
      case service => {
        service.shutdown()
        _scheduledService.set(null)
      }
    }
  }

  def executor: ExecutorService = {
    // If callers race, each may build a pool, but compareAndSet keeps only the first one stored,
    // and every caller gets that one.
    _executor.compareAndSet(null, new ManagedThreadPool(128, 1, maxThreads, 8000, "WinLogEventExecutor", true, false))
    _executor.get().getExecutorService
  }

  def scheduledService: ScheduledExecutorService = {
    _scheduledService.compareAndSet(null, Executors.newSingleThreadScheduledExecutor())
    _scheduledService.get()
  }
}
