/*
 * Starts the collector process, wires its parts together and drives it through a state machine
 * between initializing, online, offline, stopped, deactivated and exit. Collector.main parses
 * command-line options and calls bootstrap, which builds every service and hands it to a Collector
 * through setters. It then calls init, which registers the state transitions and asks the
 * registration manager to ping the service. The ping's online or offline event chooses the first
 * transition out of Initializing. From then on, each event runs a handler that calls start, stop,
 * register or deactivate. ConfigurationRetriever is a polling thread that asks the service for
 * configuration while it is unpaused.
 */
package com.quavenor.scala.collector

import java.io.File
import java.net.URL
import java.util.concurrent.{Executors, ThreadFactory, TimeUnit}

import com.quavenor.interchange.collector.v1.{CollectorMessagePile, CollectorMessage, InboundCollectorProtocol, OutboundCollectorProtocol}
import com.quavenor.scala.collector.auth.{CollectorRegistrationManager, PropertiesCollectorCredentialStore, RegistrationFailedException, RegistrationStatus}
import com.quavenor.scala.collector.blade.BladeManager
import com.quavenor.scala.collector.state.{CollectorControl, HeartbeatManager, OfflineException}
import com.quavenor.scala.collector.cache.Cache
import com.quavenor.util.Util
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.MetricsReporter
import com.quavenor.util.scala.configuration.CommandLineConfiguration
import com.quavenor.util.scala.lifecycle.SafeRunnable
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.{DevNull, Pipeline, Processor, Wire}
import com.quavenor.util.scala.state.ScalaTransition
import com.quavenor.util.version.ModuleVersion
import org.apache.commons.cli.{GnuParser, HelpFormatter, Options, ParseException}
import org.apache.commons.configuration.Configuration
import org.apache.commons.io.FileUtils
import org.apache.mina.statemachine.StateControl
import org.apache.mina.statemachine.event.Event
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.digitalresearch.avrox.messaging.{LocalProtocolRegistry, SpecificConsumer, SpecificProducer, Transmitter}

import scala.collection.JavaConversions

/**
 * Holds the collector's services and runs the state-machine handlers. The fields start as null and
 * are set by bootstrap through the setters, so init must run only after bootstrap has wired them.
 * configurationPulse is the poll interval in milliseconds handed to the configuration retriever.
 */
class Collector(configurationPulse: Int) extends Logging {
  import CollectorControl._

  var configuration: RemoteConfiguration = _
  def setConfiguration(configuration: RemoteConfiguration) {
    this.configuration = configuration
  }

  var bladeManager: BladeManager = _
  def setBladeManager(bladeManager: BladeManager) {
    this.bladeManager = bladeManager
  }

  var outboundCollectorProtocol: OutboundCollectorProtocol = _
  def setOutboundCollectorProtocol(outboundCollectorProtocol: OutboundCollectorProtocol) {
    this.outboundCollectorProtocol = outboundCollectorProtocol
  }

  var transmitter: Transmitter = _
  def setTransmitter(transmitter: Transmitter) {
    this.transmitter = transmitter
  }

  var httpSender: CommonsHTTPSender = _
  def setHttpSender(httpSender: CommonsHTTPSender) {
    this.httpSender = httpSender
  }

  var hornetqJournal: HornetQJournal = _
  def setHornetQJournal(hornetqJournal: HornetQJournal) {
    this.hornetqJournal = hornetqJournal
  }

  var collectorPipeline: CollectorPipeline = _
  def setCollectorPipeline(collectorPipeline: CollectorPipeline) {
    this.collectorPipeline = collectorPipeline
  }

  var registrationManager: CollectorRegistrationManager = _
  def setRegistrationManager(registrationManager: CollectorRegistrationManager) {
    this.registrationManager = registrationManager
  }

  var heart: HeartbeatManager = _
  def setHeartbeatManager(heart: HeartbeatManager) {
    this.heart = heart
  }

  var collectorControl: CollectorControl = _
  def setCollectorControl(collectorControl: CollectorControl) {
    this.collectorControl = collectorControl
  }

  /**
   * Offline caches whose stored piles and messages are replayed through their recovery pipelines
   * once the collector goes online.
   */
  var caches: Seq[Cache[_]] = _
  def setCaches(caches: Seq[Cache[_]]) {
    this.caches = caches
  }

  /**
   * Only touched on exit, where it is stopped.
   */
  var piggybackReceiver: ResponseMessageReceiver = _
  def setPiggybackReceiver(piggybackReceiver: ResponseMessageReceiver) {
    this.piggybackReceiver = piggybackReceiver
  }

  /**
   * Used to wipe local registration and blade state before a fresh registration.
   */
  var localStateManager: LocalStateManager = _
  def setLocalStateManager(localStateManager: LocalStateManager) {
    this.localStateManager = localStateManager
  }

  /**
   * stop shuts this pool down; bootstrap assigns it directly instead of through a setter.
   */
  var miscTasksThreadPool: ManagedThreadPool = _
  /**
   * Runs DeactivateCheckTask while the collector is deactivated; exit shuts it down.
   */
  var miscScheduledExecutor: java.util.concurrent.ScheduledExecutorService = _
  /**
   * At 60*60 seconds, a deactivated collector rechecks its registration once an hour.
   */
  var deactivateCheckInterval: Int = 60*60     // given in seconds

  /**
   * Built from the constructor pulse, but its protocol is only supplied in init.
   */
  var configurationRetriever = new ConfigurationRetriever(configurationPulse)
  /**
   * Milliseconds between reachability pings while offline, also passed to heart.pause when the
   * service drops.
   */
  var offlineCheckPulse = 60000

  /**
   * Register collector with cloud service. If updateBladeOnly is true, skip the registration
   * and only create the blades from the sources file.
   */
  import Collector.MAIN_CREDENTIAL_ALIAS
  /**
   * Validates the sources file first, so an invalid file fails before any registration call is
   * made. For example, giving only a password with no email or name throws
   * RegistrationFailedException. Callers turn that exception into the Exit transition or a process
   * exit.
   */
  def register(cmdLine: Configuration, updateBladeOnly: Boolean = false): AnyVal = {
    val email = cmdLine.getString("email")
    val collectorName = cmdLine.getString("name")
    val password = cmdLine.getString("password", "")
    // The sources option wins; blades is read only when sources is absent.
    var bladeFileName = cmdLine.getString("sources")
    if (bladeFileName == null) {
      bladeFileName = cmdLine.getString("blades") // deprecated synonym of sources
    }

    var bladeFileContents : String = null
    if (bladeFileName != null) {
      // make sure the thing seems to be sensible json before handing it off to the registrationManager
      val bladeFile = new File(bladeFileName)
      // Kept absolute so the later "Creating blades" message shows the full path.
      bladeFileName = bladeFile.getAbsolutePath
      if (bladeFile.exists()) {
        try {
          // Parsing into a JsonNode only checks that the file is well-formed JSON; the raw text is
          // what gets registered. A parse or read failure becomes RegistrationFailedException.
          new ObjectMapper().readValue(bladeFile, classOf[JsonNode])
          bladeFileContents = FileUtils.readFileToString(bladeFile)
        } catch {
          case t: Throwable => {
            val message = " * ERROR: Invalid blades file: %s".format(t.getMessage)
            println(message)
            throw RegistrationFailedException(message)
          }
        }
      } else {
        // A missing file leaves the contents null, so no blades are created. The name is still
        // non-null, so an override does not delete existing blades either.
        printf("  * WARNING: Could not find file %s. No blades registered.%n", bladeFile.getAbsolutePath)
      }
    }

    // With updateBladeOnly set, the credential step is skipped and only the blade changes below
    // run.
    if (!updateBladeOnly) {
      println("  * No valid registration found. Registering collector.")
      // Any one non-empty credential switches to command-line registration, which then demands
      // both email and name.
      if ((email != null && !email.isEmpty) || (collectorName != null && !collectorName.isEmpty)
        || (password != null && !password.isEmpty)) {
        // email or name or password given on command line, make sure they all are and register using these credentials
        if (email == null || collectorName == null) {
          val message = "  * ERROR: Registration requires both email and collector name parameters!"
          println(message)
          throw RegistrationFailedException(message)
        }

        // A failed credential registration clears local state before throwing, so a later run
        // starts clean.
        val success = registrationManager.registerCommandline(MAIN_CREDENTIAL_ALIAS, email, password, collectorName)
        if (!success) {
          localStateManager.clear("Failed email registration")
          throw RegistrationFailedException(" * ERROR: Registration using email failed!")
        }
      } else {
        // no command line credentials given
        registrationManager.registerWithoutCredentials(MAIN_CREDENTIAL_ALIAS)
      }
    }

    // create blades (note that we create these either on initial registration, or when an update with override flag is done)
    if (bladeFileContents != null) {
      printf("  * Creating blades as specified in %s.%n", bladeFileName)
      registrationManager.createBlades(MAIN_CREDENTIAL_ALIAS, bladeFileContents)
    }
    // an override with no sources file deletes all existing blades
    if (updateBladeOnly && bladeFileName == null) {
      // Sending an empty blades list replaces the collector's blades with none.
      println("  * Deleting all blades.")
      registrationManager.createBlades(MAIN_CREDENTIAL_ALIAS, "{\"blades\": []}")
    }

    println("  * Registration confirmed.")
  }

  /**
   * Runs on the Initializing to Stopped "online" transition and picks one of three paths from the
   * stored registration status. An active collector only updates blades when override is given. A
   * deactivated one is deactivated. Any other status wipes local state and registers from scratch.
   * It then loads local blades and, unless deactivated, fires start, which moves Stopped to
   * Online.
   */
  def initializingOnline(cmdLine: Configuration, event: Event) {
    print("  * Checking registration... ")
    val status = registrationManager.checkRegistration(MAIN_CREDENTIAL_ALIAS)
    println("done.")
    status match {
      case RegistrationStatus.ACTIVE => {
        // if override is set, update blades
        if (cmdLine.containsKey("override")) {
          try {
            register(cmdLine, true)
          } catch {
            case t: RegistrationFailedException => {
              // issue asynchroneous transition exit
              StateControl.breakAndGotoNow(Exit.getId)
            }
          }
        }
      }
      case RegistrationStatus.DEACTIVATED => {
        println("  * Collector in deactivated state.")
        // Fires the deactivate event, whose handler stops services and schedules the hourly
        // DeactivateCheckTask.
        collectorControl.deactivate
      }
      case _ => {
        // clear existing blade state, triggering a clean new registration
        localStateManager.clear("Clear previous state before registering")
        try {
          register(cmdLine)
        } catch {
          case t: RegistrationFailedException => {
            // issue asynchroneous transition exit
            StateControl.breakAndGotoNow(Exit.getId)
          }
        }
      }
    }

    // A deactivated collector loads its blades but is not started here. The DeactivateCheckTask
    // scheduled by deactivate brings it back online, its blades at their saved positions.
    bladeManager.localConfigure
    if (status != RegistrationStatus.DEACTIVATED) {
      collectorControl.start
    }
  }

  /**
   * Handler for the Stopped to Online "start" transition, also reused when a deactivated collector
   * comes back online.
   */
  def startOnline(event: Event) {
    start(true)

    // Once online, the offline caches are processed. Cached piles and messages go back out through
    // the recovery pipelines built in bootstrap.
    caches foreach { cache =>
      // Replays run only after start(true) has started the outbound side, so the republished piles
      // have a live path.
      cache.processMessages
    }

    // Starting the retriever resets its hello handshake and unpauses it.
    configurationRetriever.start
  }

  /**
   * Wires the transition table and then triggers the first transition. This must run after
   * bootstrap has set every field, because the handlers use them directly.
   */
  def init(cmdLine: Configuration) {

    configurationRetriever.setOutboundCollectorProtocol(outboundCollectorProtocol)

    // The handler closes over cmdLine so later registrations reuse the original options.
    ScalaTransition.transition(CollectorControl.Initializing, "online", CollectorControl.Stopped,
      {e: Event => initializingOnline(cmdLine, e)})

    ScalaTransition.transition(CollectorControl.Stopped, "start", CollectorControl.Online, startOnline _)

    // Both Stopped and Online can be deactivated.
    ScalaTransition.transition(Array(CollectorControl.Stopped, CollectorControl.Online), "deactivate", CollectorControl.Deactivate) {e: Event =>
      deactivate
    }
    ScalaTransition.transition(CollectorControl.Deactivate, "online", CollectorControl.Online, {e:Event =>
      println("  * Sumo Service Activiated.")
      startOnline(e)
    })
    // An invalid key found while deactivated goes through the same registration check as startup.
    ScalaTransition.transition(CollectorControl.Deactivate, "registerRequired", CollectorControl.Stopped,
      {e: Event => initializingOnline(cmdLine, e)})

    // Offline start: local blades are loaded and services started with online=false. A daemon
    // thread keeps pinging, so it never holds the JVM open.
    ScalaTransition.transition(CollectorControl.Initializing, "offline", CollectorControl.Offline, {event: Event =>

      bladeManager.localConfigure
      start(false)

      // periodically check offline to see if the service is reachable again
      val pingThread = new Thread(new SafeRunnable {
        def safeRun() {
          // Unlike the ping in init, this one passes false as its last argument.
          registrationManager.ping(collectorControl.online, collectorControl.offline, MAIN_CREDENTIAL_ALIAS, offlineCheckPulse, false)
        }
      }, "Sumo Service Ping")
      pingThread.setDaemon(true)
      pingThread.start()
    })

    // Offline cannot go straight to Online. breakAndGotoNow re-runs this "online" event in
    // Stopped, where the Stopped "online" transition below fires start.
    ScalaTransition.transition(CollectorControl.Offline, "online", CollectorControl.Stopped, {event: Event =>
      StateControl.breakAndGotoNow(CollectorControl.Stopped.getId)
    })

    // Reached from the Offline redirect above. It fires start, and the Stopped "start" transition
    // then runs startOnline.
    ScalaTransition.transition(CollectorControl.Stopped, "online", CollectorControl.Stopped, {event: Event =>
      println("  * Sumo service online, resuming normal processing")
      collectorControl.start
    })

    // Going offline pauses, rather than stops, the heartbeat and retriever, so startOnline can
    // resume them. The HTTP sender is stopped outright.
    ScalaTransition.transition(CollectorControl.Online, "offline", CollectorControl.Offline, {event: Event =>
      println("  * Sumo service not available, starting offline processing")

      httpSender.stop()
      configurationRetriever.pause
      heart.pause(offlineCheckPulse)
    })

    // Credentials were rejected while running, so services and the journal are shut down. Local
    // state and blades are then wiped before registering again.
    ScalaTransition.transition(Array(CollectorControl.Online, CollectorControl.Offline), "registerRequired", CollectorControl.Stopped) {event: Event =>
      println("  * Credentials no longer accepted by the service. Re-registering.")

      stop(waitForThreads = false)
      hornetqJournal.stop()

      // clean up existing state, kick off registration thread
      localStateManager.clear("Credentials no longer accepted by the service")
      bladeManager.clearBlades
      // Registration runs on its own daemon thread so this transition handler returns. On success
      // the collector is started; on failure it exits as the Exit state does.
      val registrationThread = new Thread(new SafeRunnable {
        def safeRun() {
          try {
            register(cmdLine)
            collectorControl.start
          } catch {
            case t: RegistrationFailedException => {
              // signal failure: as the Exit state does (breakAndGotoNow only works inside a transition)
              exit
              System.exit(1)
            }
          }
        }
      }, "Re-Registrar")
      registrationThread.setDaemon(true)
      registrationThread.start()
    }

    ScalaTransition.transition(CollectorControl.Exit, "*", null, {event: Event =>
      // there is no coming back
      exit
      System.exit(1)
    })

    // Forwards "configured" events received while online to the retriever, ending its hello phase.
    ScalaTransition.transition(CollectorControl.Online, "configured", null, configurationRetriever.configured _)

    // Only the online and offline transitions leave Initializing, so the two events handed to this
    // ping decide the starting mode.
    registrationManager.ping(collectorControl.online, collectorControl.offline, MAIN_CREDENTIAL_ALIAS, offlineCheckPulse, true)
  }

  /**
   * The journal starts first, then the pipeline, blades and transmitter. Online mode also starts
   * the heartbeat and HTTP sender, while offline mode keeps the sender stopped.
   */
  def start(online : Boolean) {
    println("  * Collector started.")

    hornetqJournal.start()
    if (collectorPipeline != null) {
      collectorPipeline.start
    }
    bladeManager.start
    transmitter.start()

    if (online) {
      heart.start
      httpSender.start()
    } else {
      httpSender.stop()
    }
  }

  /**
   * Stops blades, heartbeat, retriever, HTTP sender and transmitter, and shuts the misc task pool.
   * The journal, collector pipeline and piggyback receiver are left running; exit stops those.
   */
  def stop(waitForThreads : Boolean = true) {
    bladeManager.stop

    if (miscTasksThreadPool != null) {
      miscTasksThreadPool.getExecutorService.shutdown()
    }
    heart.stop(false)
    configurationRetriever.stop(false)
    httpSender.stop()
    transmitter.stop()
  }

  /**
   * Stops the collector, then schedules the first registration recheck deactivateCheckInterval
   * seconds later.
   */
  def deactivate = {
    info("Deactivate collector...")
    stop()
    miscScheduledExecutor.schedule(new DeactivateCheckTask(), deactivateCheckInterval, TimeUnit.SECONDS)
  }

  /**
   * Shut down gently.
   */
  def exit {
    // Each shutdown step sits in its own try so a failure in one does not skip the rest.
    try {
      stop(waitForThreads = true)
    } catch {
      case t:Throwable => Util.noop
    }

    if (collectorPipeline != null) {
      collectorPipeline.stop
    }

    try {
      hornetqJournal.stop()
    } catch {
      case t:Throwable => Util.noop
    }
    try {
      piggybackReceiver.stop()
    } catch {
      case t:Throwable => Util.noop
    }
    if (miscScheduledExecutor != null) {
      miscScheduledExecutor.shutdown()
    }
  }

  /**
   * Recheck run on miscScheduledExecutor while deactivated. It either fires a state event,
   * reschedules itself, or exits the process.
   */
  class DeactivateCheckTask() extends Runnable {
    override def run() {
      info("Checking registration....")
      registrationManager.checkRegistration(MAIN_CREDENTIAL_ALIAS) match {
        case RegistrationStatus.ACTIVE => {
          info("Customer become active, resume normal processing...")
          // Fires "online", which in the Deactivate state leads to Online through startOnline.
          collectorControl.online
        }
        case RegistrationStatus.DEACTIVATED => {
          info("Still in deactivated state, check back later...")
          // Schedules a fresh task, so checks repeat each interval while the status stays
          // deactivated.
          miscScheduledExecutor.schedule(new DeactivateCheckTask(), deactivateCheckInterval, TimeUnit.SECONDS)
        }
        case RegistrationStatus.NONE => {
          info("acct purged.... exiting...")
          System.exit(1)
        }
        case RegistrationStatus.INVALID_KEY =>  {
          info("collector key became invalid during the grace period...")
          // Fires registerRequired; in the Deactivate state this reruns initializingOnline.
          collectorControl.registerRequired
        }
      }
    }
  }
}

/**
 * A polling loop on its own thread. On start it calls getConfig once, then sends hello every 500
 * ms until configured is called. After that it calls getConfig every pulse milliseconds. Pausing
 * skips the calls but keeps the thread looping.
 */
class ConfigurationRetriever(pulse: Int) extends SafeRunnable {

  var outboundCollectorProtocol: OutboundCollectorProtocol = _
  def setOutboundCollectorProtocol(outboundCollectorProtocol: OutboundCollectorProtocol) {
    this.outboundCollectorProtocol = outboundCollectorProtocol
  }

  /**
   * Set by configured; reset by start to begin a new handshake.
   */
  var firstConfigReceived = false
  private var firstReqIssued = false
  /**
   * Sleep between loop passes in milliseconds. It is 500 after start and back to pulse once
   * configured.
   */
  var actualPulse = pulse

  /**
   * Atomic flags because start, pause and stop run on other threads than the loop that reads them.
   */
  private val _running = new java.util.concurrent.atomic.AtomicBoolean(false)
  private def running : Boolean = _running.get
  private def running_= (r: Boolean) { _running.set(r)}

  /**
   * Starts true, so a new retriever does nothing until start is called.
   */
  private val _paused = new java.util.concurrent.atomic.AtomicBoolean(true)
  private def paused : Boolean = _paused.get
  private def paused_= (p: Boolean) { _paused.set(p)}

  var thread: Thread = _

  /**
   * Worked trace after start: the first unpaused pass sees no request issued, calls getConfig and
   * sets firstReqIssued. Each later pass calls hello every 500 ms until configured arrives, then
   * getConfig every pulse.
   */
  def safeRun = {
    while (running) {
      try {
        if (!paused) {
          if (!firstConfigReceived && firstReqIssued) {
            /* try to say HELLO once to see if our endpoint is configured correctly. */
            outboundCollectorProtocol.hello()
          } else {
            outboundCollectorProtocol.getConfig()
            firstReqIssued = true
          }
        }
      } catch {
        // OfflineException is swallowed, so the loop keeps polling while the service is
        // unreachable.
        case e : OfflineException => Util.noop
      }

      // Sleeps even while paused, so a paused thread wakes every actualPulse to check its flags.
      Util.sleepQuietly(actualPulse)
    }
  }

  /**
   * Acts only on the first call after each start; later calls change nothing.
   */
  def configured(event: Event){
    if (!firstConfigReceived) {
      println("  * Retrieved configuration from service.")
      firstConfigReceived = true
      actualPulse = pulse
    }
  }

  def start = {
    if (!running) {
      running = true
      // Resetting both flags restarts the sequence of one getConfig followed by repeated hello
      // calls.
      firstConfigReceived = false // trigger a new round of Hello protocol
      firstReqIssued = false
      // Polls fast, every 500 ms, until the first configuration arrives.
      actualPulse = 500
      thread = new Thread(this, "Configuration retriever")
      thread.start()
    }
    // Runs on every call, so start also resumes a paused but still running retriever.
    paused = false
  }

  def pause {
    paused = true
  }

  /**
   * Does nothing if not running. Otherwise it clears the flags, optionally waits up to one
   * actualPulse for the loop to notice, and interrupts the thread if it is still alive.
   */
  def stop(waitForEnd:Boolean) {
    if (running) {
      paused = true
      running = false
      if (waitForEnd) {
        thread.join(actualPulse)
      }

      if (thread.isAlive) {
        thread.interrupt()
      }
    }
  }
}

/**
 * Collector application entry point.
 */
object Collector extends Logging {
  /**
   * REMOTE_CONFIGURATION_CHANGE_EVENT is not read anywhere in this class.
   */
  val REMOTE_CONFIGURATION_CHANGE_EVENT = 100

  val MAIN_CREDENTIAL_ALIAS = "main"
  val DEFAULT_RECEIVER_URL: String = "https://collectors.quavenor.com"

  import org.apache.commons.cli.CommandLine

  /**
   * Prints the banner, checks the JVM version unless the skip property is set, parses options and
   * then bootstraps and initializes the collector. A parse error prints usage and exits with
   * status 1.
   */
  def main(args : Array[String]) : Unit = {
    val banner =
"""   . .       . .       . .    .       . .
.+'|=|`+. .+'| |`+. .+'|=|`+.=|`+. .+'|=|`+.
|  | `+.| |  | |  | |  | `+ | `+ | |  | |  |
|  | .    |  | |  | |  |  | |  | | |  | |  |
`+.|=|`+. |  | |  | |  |  | |  | | |  | |  |
.    |  | |  | |  | |  |  | |  | | |  | |  |
|`+. |  | |  | |  | |  |  | |  | | |  | |  |
`+.|=|.+' `+.|=|.+' `+.|  |.|  |+' `+.|=|.+'"""
    println(banner)

    // pass -Djava.version.skipCheck=true to skip the Java version check
    if(!System.getProperty("java.version.skipCheck", "false").toBoolean){
      // Only the version prefix is compared.
      if(!System.getProperty("java.version").startsWith("1.6")){
        println(("Java 1.6 is required, you have %s. Pass -Djava.version.skipCheck=true if you want to override.").
          format(System.getProperty("java.version")))
        System.exit(1)
      }
    }
    printf("Sumo Logic Collector Version %s%n", ModuleVersion.getModuleVersion(classOf[Collector], "collector"))
    printf("  * See %s/logs for more details.%n", new File(".").getAbsolutePath)
    val opts = new Options()

    opts.addOption("n", "name", true, "Name to register collector as (when passing email/password).")
    opts.addOption("e", "email", true, "Email for registration.")
    opts.addOption("u", "url", true, "URL to Sumo Service (optional).")
    opts.addOption("p", "password", true, "Password for registration (optional).")
    opts.addOption("s", "sources", true, "A JSON file describing file sources to configure on registration (optional).")
    opts.addOption("b", "blades", true, "Deprecated. Equivalent to sources option (optional).")
    opts.addOption("o", "override", false, "Override collector sources to be the one specified by the 'sources' option, delete all existing blades if 'sources' not specified.")
    opts.addOption("h", "home", true, "Collector home (optional)")

    val parser = new GnuParser()
    var cmdLine : CommandLine = null;
    try {
      cmdLine = parser.parse( opts, args );
    } catch {
      case exp : ParseException => {
        println(exp.getMessage())
        new HelpFormatter().printHelp("<program>", opts);
        System.exit(1);
      }
    }

    // Wraps the parsed options as a Configuration, so options are read by their long names such as
    // "email".
    val commandLineConfiguration = new CommandLineConfiguration(cmdLine)
    val collector = bootstrap(commandLineConfiguration)
    collector.init(commandLineConfiguration)

    // Added after init returns, so a shutdown during bootstrap or init does not run exit.
    Runtime.getRuntime.addShutdownHook(new Thread(new Runnable() { def run() { collector.exit } }))
  }

  /**
   * Builds every service in dependency order and returns a wired Collector without starting
   * anything. testPipeline is passed to the HTTP sender, and configurationPulse to the Collector.
   */
  def bootstrap(cmdLine: Configuration, testPipeline: Pipeline[Int] = null,
                configurationPulse: Int = 60000) : Collector = {
    MetricsReporter.startReporter()

    println("  * Initializing collector.")
    info("COLLECTOR STARTING")
    // Logs every system property at startup.
    JavaConversions.propertiesAsScalaMap(System.getProperties).foreach(prop=>info("  SYSTEM: %s=%s", prop._1, prop._2))

    // manages local state of the collector such as blade config and sumo config, creates directories etc.
    val collectorHome = new File(cmdLine.getString("home", System.getProperty("user.dir")))
    // Must initialise before the state directories it exposes are used below.
    val localStateManager = new LocalStateManager(collectorHome)
    localStateManager init

    // shared pool for miscellaneous tasks (blade management, offline caches)
    val miscTasksThreadPool = new ManagedThreadPool(16, 1, 10, 60000, "Collector Misc", true)
    // Two threads that are not daemons, so a pending deactivation check keeps the JVM alive even
    // when the collector was started deactivated and nothing else runs.
    val miscScheduledExecutor = Executors.newScheduledThreadPool(2, new ThreadFactory {
      // Every thread gets the same name.
      def newThread(r: Runnable): Thread = {
        val thread = new Thread(r, "Collector Scheduled Executor")
        thread.setDaemon(false)
        thread
      }
    })

    // holds the collector's blades
    val bladeManager = new BladeManager
    bladeManager.setLocalBladeRepository(localStateManager.localBladeRepository)
    bladeManager.bladeManagementThreadPool = miscTasksThreadPool

    // configuration changes are executed through a blade manager state change
    val configuration = new RemoteConfiguration(localStateManager.localConfigurationStore, { changeExecuters: Set[()=>Unit] =>
      // A batch of configuration changes runs inside one blade manager state change.
      bladeManager.changeState {
        changeExecuters foreach { _() }
      }
    })

    // derive the receiver and rest URLs from the base URL
    val url = cmdLine.getString("url", configuration.getString("receiver.url", DEFAULT_RECEIVER_URL))
    // An explicit url option overrides the stored receiver.url, which in turn overrides the
    // default. The receiver and REST endpoints are both derived from the normalized base.
    val base = baseUrl(url)
    val receiverUrl = "%s/receiver/v1/collector".format(base)
    printf("  * Connecting to %s.%n", base)
    val restUrl = "%s/rest".format(base)

    // used to authenticate (register) collector against receiver
    val regMgr = new CollectorRegistrationManager(restUrl,
      new PropertiesCollectorCredentialStore(localStateManager.credentialsDir),
      new PropertiesCollectorCredentialStore(localStateManager.preRegistrationDir),
      localStateManager)

    // first step that is common towards both online and offline mode: init collector control as we hook
    // our online and offline chain off of this
    val collectorControl = CollectorControl({ event: Event =>
      // Any event with no matching transition is only logged.
      error("Transition not found: %s", event)
    })

    // set up protocol registry
    val protocolRegistry = new LocalProtocolRegistry()

    // communication path to service
    val outboundCollectorProtocolTransmitter = new CommonsHTTPTransmitter(receiverUrl, regMgr, collectorControl, true,
    	false)
    // Started here because registration and the first ping in init already need the transmitter.
    outboundCollectorProtocolTransmitter.start()
    // A client for OutboundCollectorProtocol whose calls are sent over the HTTP transmitter.
    val outboundCollectorProtocol = SpecificProducer.getClient(classOf[OutboundCollectorProtocol],
      protocolRegistry,
      outboundCollectorProtocolTransmitter)
    bladeManager.setOutboundCollectorProtocol(outboundCollectorProtocol)

    // communication path from service
    val inboundCollectorProtocolHandler = new InboundCollectorProtocolHandler()
    inboundCollectorProtocolHandler.setBladeManager(bladeManager)
    inboundCollectorProtocolHandler.setCollectorConfiguration(configuration)
    inboundCollectorProtocolHandler.setCollectorControl(collectorControl)
    val inboundCollectorProtocolConsumer = new SpecificConsumer(classOf[InboundCollectorProtocol],
      protocolRegistry,
      inboundCollectorProtocolHandler)

    // received response messages over http (command piggybacking)
    val piggybackReceiver = new ResponseMessageReceiver (inboundCollectorProtocolConsumer, outboundCollectorProtocolTransmitter)

    // heartbeat manager
    val heartbeatManager = new HeartbeatManager
    heartbeatManager.setBladeManager(bladeManager)
    heartbeatManager.setOutboundCollectorProtocol(outboundCollectorProtocol)
    heartbeatManager.setRegistrationManager(regMgr)
    heartbeatManager.setCollectorControl(collectorControl)

    // offline cache
    val messagesCache = new Cache[CollectorMessage]("messages", CollectorMessage.SCHEMA$)
    messagesCache.setCacheFile(new File(localStateManager.collectorDataDir, "messageOfflineCache"))
    messagesCache.threadPool = miscTasksThreadPool
    val pilesCache = new Cache[CollectorMessagePile]("piles", CollectorMessagePile.SCHEMA$)
    pilesCache.setCacheFile(new File(localStateManager.collectorDataDir, "pilesOfflineCache"))
    pilesCache.threadPool = miscTasksThreadPool

    // cached piles are republished through the outbound protocol
    val pilesRecoveryPipeline = new Pipeline[CollectorMessagePile]
    // The last stage publishes each pile and passes nothing onward, so the DevNull downstream
    // receives nothing.
    pilesRecoveryPipeline.connect(new Processor[CollectorMessagePile, CollectorMessagePile] {
      def process(in: Wire[CollectorMessagePile], ref: CollectorMessagePile, outs: Seq[Wire[CollectorMessagePile]]) {
        outboundCollectorProtocol.publishMessagePile(ref)
      }
    }, new DevNull)
    pilesCache.setPipeline(pilesRecoveryPipeline)
    // cached messages go the same way, one pile each
    val messagesRecoveryPipeline = new Pipeline[CollectorMessage]
    // Wraps each cached message in a one-element pile and sends it into the piles pipeline. That
    // pipeline then publishes it as above.
    messagesRecoveryPipeline.connect(new Processor[CollectorMessage, CollectorMessagePile] {
      def process(in: Wire[CollectorMessage], ref: CollectorMessage, outs: Seq[Wire[CollectorMessagePile]]) {
        val pile = new CollectorMessagePile
        pile.messages = java.util.Collections.singletonList(ref)
        send(outs, pile)
      }
    }, pilesRecoveryPipeline)
    messagesCache.setPipeline(messagesRecoveryPipeline)

    // final destination
    val hornetqJournal = new HornetQJournal(localStateManager.collectorDataDir)
    // testPipeline stays null in normal runs.
    val httpSender = new CommonsHTTPSender(outboundCollectorProtocolTransmitter, hornetqJournal, configuration, testPipeline)

    val collectorPipeline = new CollectorPipeline(outboundCollectorProtocol, hornetqJournal, configuration, protocolRegistry)
    bladeManager.setPipelines(collectorPipeline.pipeline, configuration)

    // assemble collector
    val collector = new Collector(configurationPulse)
    collector.miscTasksThreadPool = miscTasksThreadPool
    collector.miscScheduledExecutor = miscScheduledExecutor
    collector.setBladeManager(bladeManager)
    collector.setConfiguration(configuration)
    collector.setOutboundCollectorProtocol(outboundCollectorProtocol)
    collector.setTransmitter(outboundCollectorProtocolTransmitter)
    collector.setRegistrationManager(regMgr)
    collector.setHeartbeatManager(heartbeatManager)
    collector.setCollectorControl(collectorControl)
    // The messages cache comes first, so startOnline replays messages before piles.
    collector.setCaches(Seq(messagesCache, pilesCache))
    collector.setPiggybackReceiver(piggybackReceiver)
    collector.setLocalStateManager(localStateManager)
    collector.setCollectorPipeline(collectorPipeline)
    collector.setHttpSender(httpSender)
    collector.setHornetQJournal(hornetqJournal)

    collector
  }

  private def baseUrl(urlPath: String): String = {
    val url = new URL(urlPath)
    var port = url.getPort
    val protocol = url.getProtocol
    if (port == -1) {
      if (protocol == "https") {
        port = 443
      } else {
        port = 23660
      }
    }

    return "%s://%s:%d".format(protocol, url.getHost, port)
  }
}
