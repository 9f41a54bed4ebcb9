/*
 * Sends periodic liveness reports for this collector on a dedicated thread. start launches the
 * loop and unpauses it. While paused, the loop only pings through the registration manager;
 * otherwise it sends four heartbeats and then one metric that carries a heartbeat, sleeping pulse
 * milliseconds after every iteration. The protocol, registration manager, collector control and
 * blade manager are injected through the setters and dereferenced by the loop, so they must be set
 * before start. The running and paused flags are atomic so other threads can flip them; the
 * counters and runtime fields are plain vars.
 */
package com.quavenor.scala.collector.state

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.interchange.collector.v1.{BladeIdWithHeartbeatStatus, CollectorHeartbeat, CollectorMetric, IdWithDoubleMetric, IdWithLongMetric, IdWithStringMetric, OutboundCollectorProtocol}
import com.quavenor.scala.collector.Collector
import com.quavenor.scala.collector.auth.CollectorRegistrationManager
import com.quavenor.scala.collector.blade.BladeManager
import com.quavenor.scala.collector.state.MetricConverter._
import com.quavenor.util.Util
import com.quavenor.util.scala.lifecycle.SafeRunnable
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.version.ModuleVersion
import com.yammer.metrics.Metrics
import org.apache.avro.Schema
import org.digitalresearch.avrox.util.ListArray

import scala.collection.JavaConversions._

class HeartbeatManager extends SafeRunnable with Logging {

  var lifetimeHeartbeatsSent = 0L
  var lifetimeMetricsSent = 0L
  /**
   * Total milliseconds of all finished runs; it grows only in stop, while the current run is added
   * on the fly by getLifetimeRuntime.
   */
  var lifetimeRuntime = 0L
  /**
   * Start time of the current run, or 0 when no run is active; getLifetimeRuntime relies on that
   * 0.
   */
  var latestStart = 0L
  var lifetimeStart = 0L
  var outboundCollectorProtocol: OutboundCollectorProtocol= null
  var registrationManager: CollectorRegistrationManager = null
  var collectorControl: CollectorControl = null
  var thisCollector: Collector = null
  var bladeManager: BladeManager = null
  private val _running = new AtomicBoolean(false)
  /**
   * Starts true, so a freshly started thread may ping once before start clears the flag.
   */
  private val _paused = new AtomicBoolean(true)
  /**
   * Sleep between loop iterations in milliseconds; start resets it to 15000 and pause overwrites
   * it.
   */
  var pulse = 15000
  var thread: Thread = null

  val collectorVersion = ModuleVersion.getModuleVersion(classOf[Collector], "collector")
  val osName = System.getProperty("os.name")
  val osVersion = System.getProperty("os.version")
  val osArch = System.getProperty("os.arch")

  def setOutboundCollectorProtocol(outboundCollectorProtocol: OutboundCollectorProtocol) {
    this.outboundCollectorProtocol = outboundCollectorProtocol
  }

  def setRegistrationManager(registrationManager: CollectorRegistrationManager) {
    this.registrationManager = registrationManager
  }

  def setCollectorControl(collectorControl: CollectorControl) {
    this.collectorControl = collectorControl
  }

  def setThisCollector(thisCollector: Collector) {
    this.thisCollector = thisCollector
  }

  def setBladeManager(bladeManager: BladeManager) {
    this.bladeManager = bladeManager
  }

  private def running = _running.get
  private def running_=(r: Boolean) = _running.set(r)
  private def paused = _paused.get
  private def paused_=(p: Boolean) = _paused.set(p)

  /**
   * If the loop is already running, only the pause flag is cleared and no second thread is
   * created; lifetimeStart keeps the time of the very first start.
   */
  def start {
    pulse = 15000
    if (!running) {
      running = true
      thread = new Thread(this, "Heartbeat Manager")
      thread.start
      latestStart = System.currentTimeMillis

      if (lifetimeStart == 0L)
        lifetimeStart = latestStart
    }

    paused = false
  }

  def beatsSent = lifetimeHeartbeatsSent

  /**
   * Example: an earlier run of 10000 ms was stopped, and a new run began 5000 ms ago, so the
   * result is 10000 + 5000 = 15000.
   */
  def getLifetimeRuntime = {
    if (latestStart == 0L) {
      lifetimeRuntime
    } else {
      val lengthCurrentRun = System.currentTimeMillis - latestStart
      lifetimeRuntime + lengthCurrentRun
    }
  }

  def metricsSent = lifetimeMetricsSent

  /**
   * Clearing running ends the loop after its current sleep; with waitForEnd it waits at most pulse
   * ms, then interrupts a thread that is still alive. Calling stop when not running does nothing.
   */
  def stop(waitForEnd: Boolean) {
    if (running) {
      running = false
      if (waitForEnd) {
        thread.join(pulse)
      }
      if (thread.isAlive) {
        thread.interrupt
      }
      val lengthCurrentRun = System.currentTimeMillis - latestStart
      // Runtime only accumulates on stop. getLifetimeRuntime adds the current run on top while
      // latestStart is set, so it is cleared here.
      lifetimeRuntime += lengthCurrentRun

      latestStart = 0L
    }
  }

  /**
   * The thread keeps running but switches to pinging; the new pulse applies from the next sleep
   * on.
   */
  def pause(pulse: Int) = {
    this.pulse = pulse
    paused = true
  }

  def safeRun {
    // Counts heartbeats since the last metric: values 0 to 3 send a heartbeat, and 4 sends a
    // metric and resets, so at a 15000 ms pulse a metric goes out every 75 seconds.
    var repsTillMetric = 0
    while (running) {
      //Four iterations send a heartbeat each, the fifth sends a metric carrying the heartbeat instead
      try {
        if (paused) {
          info("Pinging sumo service....")
          registrationManager.pingOnceInitialized(this,
            collectorControl.online,
            collectorControl.offline)
        } else {
          val collectorHeartbeat = getHeartbeat
          if (repsTillMetric <= 3) {
            outboundCollectorProtocol.sendHeartbeat(collectorHeartbeat)
            repsTillMetric += 1
            lifetimeHeartbeatsSent += 1
          } else {
            val collectorMetric = getMetric
            collectorMetric.heartbeat = collectorHeartbeat
            outboundCollectorProtocol.sendMetric(collectorMetric)
            repsTillMetric = 0
            lifetimeMetricsSent += 1
          }
        }
      } catch {
        // Offline failures are expected and dropped silently; any other exception is logged. In
        // both cases the loop sleeps and continues.
        case e: OfflineException => Util.noop
        case e: Exception => warn(e, "Unexpected exception in heartbeat thread.")
      }
      debug("Waiting now for %d milliseconds", pulse)
      Util.sleepQuietly(pulse)
    }
  }

  def getHeartbeat(): CollectorHeartbeat = {
    val collectorHeartbeat: CollectorHeartbeat = new CollectorHeartbeat()
    collectorHeartbeat.collectorId = 0L
    collectorHeartbeat.status = getStatus
    collectorHeartbeat.timestamp = System.currentTimeMillis
    // The blade list is created empty first, so if collecting blade heartbeats throws, the
    // heartbeat is still returned with status and timestamp.
    collectorHeartbeat.heartbeatForBlades = new ListArray(0, Schema.createArray(BladeIdWithHeartbeatStatus.SCHEMA$))
    val timestamp: Date = new Date(collectorHeartbeat.timestamp)
    debug("Getting heartbeat: time %s, status %s, for collector %s", timestamp.toString, collectorHeartbeat.status, toString)

    try {
      collectorHeartbeat.heartbeatForBlades.addAll(bladeManager.getBladeHeartbeats())
      collectorHeartbeat
    } catch {
      case e: Exception => {
        error("Error collecting status/heartbeat for blades at time %d when collector status is %s", System.currentTimeMillis, getStatus)
        collectorHeartbeat
      }
    }
  }

  def getMetric(): CollectorMetric = {
    val collectorMetric: CollectorMetric = new CollectorMetric()
    collectorMetric.collectorId = 0L
    collectorMetric.timestamp = System.currentTimeMillis
    collectorMetric.bladeIdsForCollector = new ListArray[java.lang.Long](bladeManager.getNumberOfBlades, Schema.Type.LONG)
    collectorMetric.doubleMetrics = new ListArray[IdWithDoubleMetric](bladeManager.getNumberOfBlades, IdWithDoubleMetric.SCHEMA$)
    collectorMetric.longMetrics = new ListArray[IdWithLongMetric](bladeManager.getNumberOfBlades, IdWithLongMetric.SCHEMA$)
    // Four extra slots leave room for the version and OS strings that addAllCollectorMetrics adds.
    collectorMetric.stringMetrics = new ListArray[IdWithStringMetric](bladeManager.getNumberOfBlades + 4, IdWithStringMetric.SCHEMA$)
    val bladeIdList: ListArray[Long] = bladeManager.getBladeIdList
    for (j <- 0 until bladeIdList.size) {
      collectorMetric.bladeIdsForCollector.add(bladeIdList.get(j))
    }

    addAllCollectorMetrics(collectorMetric)
    debug("Getting metrics: time %d for collector %s", collectorMetric.timestamp, toString)

    // A failure in the blade metrics is only logged; the metric is still returned with the blade
    // ids and collector-level metrics already filled in.
    try {
      bladeManager.addAllBladeMetrics(collectorMetric)
      collectorMetric
    }
    catch {
      case e: Exception => {
        error("Error collecting metrics for blades at time %d when collector status is %s", System.currentTimeMillis, getStatus)
        collectorMetric
      }
    }
  }

  /**
   * Adds the lifetime runtime, the collector version and the three OS properties, then converts
   * every metric in the default Yammer metrics registry into the same record.
   */
  def addAllCollectorMetrics(collectorMetric: CollectorMetric) {
    collectorMetric.longMetrics.add(longMetric("Runtime", getLifetimeRuntime))

    collectorMetric.stringMetrics.add(stringMetric("collector.version", collectorVersion))
    collectorMetric.stringMetrics.add(stringMetric("os.name", osName))
    collectorMetric.stringMetrics.add(stringMetric("os.version", osVersion))
    collectorMetric.stringMetrics.add(stringMetric("os.arch", osArch))

    convertMap(Metrics.allMetrics, collectorMetric)
  }

  /**
   * The status string is the id of the state machine's current state, read fresh on each call.
   */
  def getStatus: String = {
    CollectorStateMachine.getCurrentState.getId
  }
}
