/*
 * Keeps a map of blades keyed by id, brings it in line with a list of remote blade configurations,
 * starts and stops all blades together and exposes run counters over JMX. configure acts only
 * while running: it creates missing blades, configures and starts them, then stops and deletes the
 * files of blades absent from the list. Blades call requestSave to set a dirty flag, and a timer
 * started in start calls saveBlades, which clears those flags and hands the marked blades to
 * localPersist as JSON files. localConfigure rebuilds the map from those files, so the repository
 * directory must be injected through its setter first.
 */
package com.quavenor.scala.collector.blade

import java.io.{File, FileReader}
import java.util.concurrent.atomic.AtomicBoolean
import java.util.{Timer, TimerTask}
import org.apache.avro.generic.GenericArray
import collection.JavaConversions._
import collection.mutable
import com.quavenor.interchange.collector.v1._
import com.quavenor.scala.collector.input.MessageGroup
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.Util._
import com.quavenor.util.management.ManagementUtil
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.{ExecutorServiceProcessor, Pipeline}
import org.apache.avro.Schema
import org.digitalresearch.avrox.util.ListArray
import org.codehaus.jackson.map.ObjectMapper
import resource._
import com.quavenor.scala.collector.RemoteConfiguration

/**
 * BLADE MANAGER
 * This class manages the collection of blades.  Duties include:
 * - Maintaining the collection of blades (starting, stopping, interfacing, etc)
 */
class BladeManager extends BladeManagerMBean with Logging with ModuleConfiguration {
  // Registration happens while the object is built, before any injected field or the config-based
  // interval below is used.
  ManagementUtil.registerMBean(this, "com.quavenor:component=Collector,type=BladeManager")
  /**
   * Milliseconds (60,000) that stop passes to each blade's stop.
   */
  val TimeToWaitForBladesToStop: Int = 60 * 1000

  val _blades = new mutable.HashMap[Long, Blade] with mutable.SynchronizedMap[Long, Blade]

  // 'running' should ONLY be manipulated via the 'running' accessor
  val _running = new AtomicBoolean(false)
  def running: Boolean = _running.get
  def running_=(r: Boolean) { _running.set(r) }

  // various metrics for management
  var lifetimeHeartbeatsSent: Long = 0
  var lifetimeMetricsSent: Long = 0
  var lifetimeRuntime: Long = 0
  var latestStart: Long = 0
  var lifetimeStart: Long = 0

  // A thread pool for blade management
  var bladeManagementThreadPool: ManagedThreadPool = null

  // A map from blade ID to a "dirty flag" - should be set to true to persist the blade.
  private val dirtyFlags = new mutable.HashMap[Long, AtomicBoolean] with mutable.SynchronizedMap[Long, AtomicBoolean]

  /**
   * Milliseconds, used both as the first delay and as the period of the save timer; the default is
   * 1000.
   */
  private val saveInterval = config.getInt("bladeManager.localPersist.interval", 1000)
  private var saveTimer: Timer = null

  // A pipeline to forward all messages to the message group processors
  val messagePipeline = new Pipeline[MessageGroup]

  // Injected properties
  var outboundCollectorProtocol: OutboundCollectorProtocol = null
  var localBladeRepository: File = null

  /**
   * Connects messagePipeline to the given pipeline through an executor processor; the defaults are
   * queue 8, 1 to 10 threads and a 60,000 ms keep-alive.
   */
  def setPipelines(pipeline: Pipeline[MessageGroup], configuration: RemoteConfiguration) {
    messagePipeline.connect(
      new ExecutorServiceProcessor[MessageGroup](
        configuration.getInt("message.threadpool.queueSize", 8),
        configuration.getInt("message.threadpool.minThreads", 1),
        configuration.getInt("message.threadpool.maxThreads", 10),
        configuration.getLong("message.threadpool.keepAlive", 60 * 1000l),
        "MessageProcessor", true
        ),
      pipeline)
  }

  def setOutboundCollectorProtocol(outboundCollectorProtocol: OutboundCollectorProtocol) {
    this.outboundCollectorProtocol = outboundCollectorProtocol
  }

  def setLocalBladeRepository(localBladeRepository: File) {
    this.localBladeRepository = localBladeRepository
  }

  def blades: Iterable[Blade] = _blades.values
  def getNumberOfBlades = _blades.size

  /**
   * Returns the live blade map whether or not anything changed; when not running the source list
   * is ignored entirely.
   */
  def configure(source: java.util.List[BladeConfiguration]) = {
    if (running) {
      // Starts as every current id; each id seen in source is subtracted, so what remains is
      // removed below.
      var bladesToRemove = _blades.keySet

      source.foreach(avroBlade => {
        /* If we have the blade, great, if not make one on the spot and use it. */
        val blade = _blades.getOrElseUpdate(
          avroBlade.bladeId,
          Blade(this, avroBlade.bladeType, avroBlade.bladeId, avroBlade.bladeName.toString, messagePipeline)
        )

        // A blade without a flag is ignored by requestSave, so every configured blade gets one
        // here.
        dirtyFlags.getOrElseUpdate(blade.id, new AtomicBoolean(false))

        try {
          // Avro key/value pairs become a Scala string map; with a duplicate key, toMap keeps the
          // last value.
          blade.configure(avroBlade.configuration.map(p => (p.key.toString -> p.value.toString)).toMap)

          /* If we're running and the blade is not, then we were just added/started, so fire up the blade */
          if (running && !blade.running) {
            blade.start
          }
        }
        catch {
          // A failed configure or start is only logged, so the loop goes on and the blade is still
          // kept in the map.
          case t: Throwable => error(t, "Error while configuring blade: %s", blade)
        }

        // Example: map ids {1,2,3}, source ids {2,4}; blade 4 is created and {1,3} are left to
        // remove.
        bladesToRemove = bladesToRemove - blade.id
      })

      bladesToRemove.foreach(bladeId => {
        // The flag goes first, so a later saveBlades cannot write the file that is deleted just
        // below.
        dirtyFlags.remove(bladeId)
        _blades.remove(bladeId) match {
          case Some(blade) => {
            blade.stop(-1)

            // The name is the id as 16 uppercase hex digits, e.g. 255 gives 00000000000000FF.json,
            // the same form localPersist writes.
            val localBladeFile = new File(localBladeRepository, "%016X.json".format(blade.id))
            if (localBladeFile.exists() && !localBladeFile.delete()) {
              warn("Could not delete local blade file for %016X - %s", blade.id, blade.name)
            }
          }
          case None => noop()
        }
      })
    }

    _blades
  }

  def start {
    // compareAndSet makes a second start a no-op until stop has run.
    if (_running.compareAndSet(false, true)) {
      latestStart = System.currentTimeMillis
      // lifetimeStart is set only on the first start and then kept for getStartTime.
      if (lifetimeStart == 0) {
        lifetimeStart = latestStart;
      }
      info("Starting blades: '%d'", blades.size)
      blades.foreach(b => {
        debug("Starting blade: '%s', ID: '%s'", b.name, b.id)
        b.start
      })

      // Auto-persist any blade that wishes for it ever so often
      saveTimer = new Timer("Blades Local Persist Timer", true)
      saveTimer.schedule(new TimerTask() {
        override def run() {
          BladeManager.this.saveBlades
        }
      },
        saveInterval,
        saveInterval)
    }
  }
  def stop {
    if (_running.compareAndSet(true, false)) {
      info("Stopping blades: '%d'", blades.size)
      blades.foreach(b => {
        debug("Stopping blade: '%s', ID: '%s'", b.name, b.id)
        b.stop(TimeToWaitForBladesToStop)
      })

      // After the timer is cancelled, this call writes whatever blades are still marked dirty.
      saveTimer.cancel()
      saveBlades

      SSHBlade.shutdown

      // update metrics
      val latestRuntime = System.currentTimeMillis - latestStart
      // Zero tells getLifetimeRuntime that no run is in progress.
      latestStart = 0
      lifetimeRuntime += latestRuntime
    }
  }

  /**
   * Only forgets blades and flags; it neither stops blades nor deletes their files.
   */
  def clearBlades {
    _blades.clear()
    dirtyFlags.clear()
  }

  /**
   * f runs with the manager stopped; it is restarted only if it was running before, and not at all
   * if f throws.
   */
  def changeState(f: => Unit) {
    val wasRunning = running

    stop
    f
    if (wasRunning) start
  }

  def getBladeHeartbeats(): ListArray[BladeIdWithHeartbeatStatus] = {
    val bladeBeats = new ListArray[BladeIdWithHeartbeatStatus](blades.size, BladeIdWithHeartbeatStatus.SCHEMA$)

    blades.foreach(blade => {
      bladeBeats.add(blade.getHeartbeat)
    })

    // Counts calls that had at least one blade, not individual heartbeats.
    if(blades.size > 0) lifetimeHeartbeatsSent += 1

    bladeBeats
  }

  def getBladeIdList: ListArray[Long] = {
    var bladeList = new ListArray[Long](blades.size, Schema.Type.LONG)

    blades.foreach(blade => {
      bladeList.add(blade.id)
    })
    bladeList
  }

  def addAllBladeMetrics(collectorMetric: CollectorMetric) {
    blades.foreach(blade => blade.addAllMetrics(collectorMetric))

    if(blades.size > 0) lifetimeMetricsSent += 1
  }

  /**
   * Does nothing when no repository is set; otherwise creates the directory if needed (throwing if
   * it cannot) and writes one file per blade, replacing any existing one.
   */
  def localPersist(bladesToPersist: Iterable[BladeConfigurationTrait] = _blades.values) {
    if (localBladeRepository != null) {
      if (!localBladeRepository.exists && !localBladeRepository.mkdirs()) {
        throw new IllegalStateException("Could not create local blade repository '%s'".format(localBladeRepository))
      }

      val mapper = new ObjectMapper()
      bladesToPersist.foreach(blade => {
        mapper.writeValue(new File(localBladeRepository, "%016X.json".format(blade.id)), blade.toLocalConfiguration)
      })
    }
  }

  def localConfigure = {
    if (localBladeRepository == null || !localBladeRepository.exists()) {
      throw new IllegalArgumentException("Invalid local blade repository %s".format(localBladeRepository))
    }

    // The map is emptied before reading; a file that fails to parse is logged and skipped while
    // the others still load.
    _blades.clear()
    dirtyFlags.clear()

    val mapper = new ObjectMapper()
    localBladeRepository.listFiles()
      .withFilter(f => f.getName.endsWith(".json"))
      .foreach(bladeFile => {

        // The managed reader is closed once the block below is done with it.
        try {
          for (in <- managed(new FileReader(bladeFile))) {
            val jsonObject = mapper.readTree(in)
            val blade = Blade(this, jsonObject, messagePipeline)
            blade.localConfigure(jsonObject)

            // If two files carry the same id, whichever is read later replaces the earlier one.
            _blades(blade.id) = blade
            dirtyFlags(blade.id) = new AtomicBoolean(false)
          }
        }
        catch {
          case t: Throwable => error(t, "Could not read locally stored blades at %s", localBladeRepository)
        }
      })

    _blades
  }

  def requestSave(blade: BladeConfigurationTrait) {
    // Ids with no flag, such as removed blades, are ignored.
    dirtyFlags.get(blade.id) match {
      case Some(flag) => flag.set(true)
      case None => noop()
    }
  }

  def saveBlades {
    val bladesToSave = mutable.Set[Blade]()
    dirtyFlags.foreach(entry => {
      /* Only persist blades that were marked dirty. */
      if (entry._2.getAndSet(false)) {
        // A flag whose blade is no longer in the map is skipped.
        _blades.get(entry._1).foreach(bladesToSave += _)
      }
    })

    localPersist(bladesToSave)
  }

  /**
   * Each entry appears as the text of its (id, blade) tuple.
   */
  def getActiveBlades: java.util.List[String] = {
    // a plain Java list: a JMX client without Scala's classes cannot read Scala's wrapper
    new java.util.ArrayList[String](_blades.map(tuple => tuple.toString).toList)
  }

  def isRunning: Boolean = running

  def getBeatsSent: Long = lifetimeHeartbeatsSent

  def getMetricsSent: Long = lifetimeMetricsSent

  /**
   * While a run is in progress, its elapsed time is added to the finished runs' total.
   */
  def getLifetimeRuntime: Long = {
    if (latestStart == 0) {
      lifetimeRuntime
    } else { // To include the current run runtime
      val lengthCurrentRun: Long = System.currentTimeMillis - latestStart
      lifetimeRuntime + lengthCurrentRun
    }
  }

  def getStartTime: Long = {
    lifetimeStart
  }
}

// An MBean interface for dynamic CS metrics
trait BladeManagerMBean {
  /**
   * Getters follow MBean naming, so JMX shows them as attributes such as Running and BeatsSent.
   */
  def isRunning: Boolean
  def getActiveBlades: java.util.List[String]
  def getBeatsSent: Long
  def getMetricsSent: Long
  def getLifetimeRuntime: Long
  def getStartTime: Long
}
