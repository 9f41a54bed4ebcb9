/*
 * Collects Windows event log records from one remote host over a WMI session and sends their text
 * into the input's pipeline, while tracking per-log record ranges so a restart can resume where it
 * stopped. safeRun connects, registers the logs to watch, and catches up stored ranges with
 * bounded queries. It then hands control to real-time notifications. A delayed
 * CheckNotificationTask starts one QueryEventsTask per log to backfill until it meets the first
 * notified record, and HostAliveCheckTask keeps polling the host. Every change to a LogEventRange
 * happens under one lock, shared by the notification callback, the query tasks and position
 * save/restore.
 */
package com.quavenor.scala.collector.blade.win

import java.net.{Socket, InetSocketAddress, InetAddress}
import java.nio.channels.ClosedByInterruptException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{TimeUnit, ConcurrentHashMap}

import com.quavenor.interchange.collector.v1.CollectorMetric
import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import com.quavenor.scala.collector.input.StringInput
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging

import scala.collection.JavaConversions._
import scala.collection.Map
import scala.collection.immutable.SortedMap
import scala.collection.mutable.{HashSet, ImmutableMapAdaptor, SynchronizedSet}
import scala.collection.concurrent.{Map => ConcurrentMap}

/**
 * Per-log sync state: records in (queryLowerBound, queryHigherBound] still have to be fetched by
 * query, and currentRecord is the newest record number seen. When all three are equal, nothing is
 * outstanding.
 */
case class LogEventRange(var queryLowerBound: Long, var queryHigherBound: Long, var currentRecord: Long) {
  def setAllTo(current: Long) {
    this.queryLowerBound = current
    this.queryHigherBound = current
    this.currentRecord = current
  }

  /**
   * Unlike setAllTo, this keeps currentRecord and closes the gap onto it.
   */
  def fullySyncUp = {
    this.queryHigherBound = currentRecord
    this.queryLowerBound = currentRecord
  }

  def isFullySyncUp = queryLowerBound == queryHigherBound && queryHigherBound == currentRecord

  /**
   * When synced, an in-order record moves everything to it, but a jump opens a gap to query: from
   * (10,10,10), record 15 gives (10,14,15), leaving 11 to 14 for a query. When not synced, only
   * currentRecord moves, unless the gap had already closed to one behind: (14,14,15) plus 16 gives
   * (16,16,16).
   */
  def notificationReceived(recordNum: Long) {
    if (isFullySyncUp) {
      if (recordNum > currentRecord + 1) {
         this.queryHigherBound = recordNum - 1
      } else {
        // In order
        setAllTo(recordNum)
      }
    } else {
      if (queryLowerBound == queryHigherBound && queryHigherBound == currentRecord - 1) {
        setAllTo(recordNum)
      }
    }
    this.currentRecord = recordNum
  }

  /**
   * Text form used inside stored positions, such as "10,14,15"; the companion apply parses it
   * back.
   */
  def toPosition: String = {
    "%d,%d,%d".format(queryLowerBound, queryHigherBound, currentRecord)
  }
}

object LogEventRange {
  val pattern = "(\\d+),(\\d+),(\\d+)".r
  /**
   * Anything other than exactly three comma-separated unsigned integers yields null rather than an
   * exception.
   */
  def apply(position: String): LogEventRange = {
    position match {
      case pattern(a, b, c) =>
        LogEventRange(a.toLong, b.toLong, c.toLong)
      case _ => null
    }
  }
}

object WinEventLogInputConstants {
  val QUERY_FOR_ALL_LOG_EVENTS = "SELECT TargetInstance FROM __InstanceCreationEvent WHERE TargetInstance ISA 'Win32_NTLogEvent'"
  val QUERY_LOG_FILES = "SELECT LogfileName FROM Win32_NTEventlogFile where NumberOfRecords > 0"
  /**
   * The record filter is half-open, with the lower bound excluded and the upper included, matching
   * a range's (queryLowerBound, queryHigherBound].
   */
  val QUERY_LOG_RANGE_EVENTS = "SELECT * FROM Win32_NTLogEvent WHERE logfile='%s' and RecordNumber > %d and RecordNumber <= %d"

  val LOG_FILE_FIELD = "Logfile"
  val RECORD_NUMBER_FIELD = "RecordNumber"
  val LOGFILES_NAME = "LogfileName"
  /**
   * Equals 4294967295; it serves as the open upper limit of queryOpenRange until a notification
   * narrows it.
   */
  val MAX_RECORD_NUMBER = (1L << 32) - 1

  val DEFAULT_LOG_FILES = "Others"

  val MESSAGE_PREFIX = "instance of Win32_NTLogEvent"
}

import com.quavenor.scala.collector.blade.win.WinEventLogInputConstants._

/**
 * One input per remote host; logRanges seeds the per-log positions, and watchList selects the logs
 * through isIncluded.
 */
class WinEventLogInput(val bladeConfiguration: BladeConfigurationTrait,
                       val hostname: String, val domain: String, val username: String, val password: String,
                       val watchList: Map[String, Boolean],
                       logRanges: Map[String, LogEventRange])
  extends StringInput
  with Logging {

  private val retryConnection = config.getInt("collector.winlog.retryConnection", 16000)
  private val queryBatchSize = config.getInt("collector.winlog.queryBatchSize", 1000)
  /**
   * Number of empty batches queryOpenRange tries on a never-queried log before giving up.
   */
  private val maxBatchTry = 200
  /**
   * Delay in milliseconds between starting notifications and launching the backfill tasks.
   */
  var initialSleepTime = 16000

  /**
   * When set, start and stop do nothing, so the input never connects.
   */
  private val _noCredential: AtomicBoolean = new AtomicBoolean(false)

  def noCredential = _noCredential.get()

  def noCredential_=(v: Boolean) {
    _noCredential.set(v)
  }

  private val includeOthers = watchList.getOrElse(DEFAULT_LOG_FILES, false)
  private val namedLogFiles = watchList - DEFAULT_LOG_FILES
  /**
   * Guards all LogEventRange reads and writes made by the notification callback, the query tasks
   * and position save/restore.
   */
  private val lock = new Object
  /**
   * Replaced on each connect attempt; HostAliveCheckTask and stop may close it from other threads.
   */
  var session: LogEventSession = null

  // Per EventLog range for record numbers
  private val managedLogfiles: ConcurrentMap[String, LogEventRange] = new ConcurrentHashMap[String, LogEventRange]()
  // Only stored ranges for logs that isIncluded accepts are kept.
  managedLogfiles ++= logRanges.filterKeys(isIncluded(_))
  // Until a message moves it, the given ranges are the position the blade persists.
  if (managedLogfiles.nonEmpty) _currentPosition = getPositionToStore

  // Per EventLog number to divide real time events and batch events
  private val firstNotification: ConcurrentMap[String, Long] = new ConcurrentHashMap[String, Long]()

  /**
   * Backfills one log on the executor. If a real-time record for the log already arrived in this
   * connection (firstNotification), the gap is bounded and queryInRange runs; otherwise
   * queryOpenRange searches forward with no known end. cancel only flips the flag that shouldRun
   * polls, so a query stops between records or batches.
   */
  class QueryEventsTask(logfile: String) extends Runnable {
    private val cancelled: AtomicBoolean = new AtomicBoolean(false)

    def shouldRun() = running && cancelled.get() == false

    def cancel {
      cancelled.set(true)
    }

    override def run() {
      try {
        if (shouldRun()) {
          firstNotification.get(logfile) match {
            case Some(i) => queryInRange(logfile, queryBatchSize, shouldRun)
            case None => queryOpenRange(logfile, queryBatchSize, shouldRun)
          }
        }
      } catch {
        // A failed query ends the task without rethrowing; the next connection round creates new
        // tasks.
        case _: Exception =>
          Util.noop()
      }
    }
  }

  /**
   * Tasks launched so far; stop, safeRun after notifications end, and a failed host check all
   * cancel and clear them.
   */
  private val runningTasks = new HashSet[QueryEventsTask]() with SynchronizedSet[QueryEventsTask]

  override def start {
    if (!noCredential) {
      info("Start windows event collecting at %s".format(hostname))
      super.start
    }
  }

  /**
   * Cancelling the tasks after closing the session makes their shouldRun checks turn false.
   */
  override def stop {
    if (!noCredential) {
      info("Stop windows event collecting at %s".format(hostname))
      super.stop
      if (session != null) {
        session.close
      }
      runningTasks.foreach(_.cancel)
      runningTasks.clear()
    }
  }

  def category = "WindowsEventLog"

  def name = hostname

  override def host = hostname

  def addMetrics(collectorMetric: CollectorMetric) {
  }

  def getBladeConfiguration = bladeConfiguration

  // main loop
  override def safeRun {
    // Each pass is one connection: connect blocks until a session opens or the input stops, then
    // the per-log state is rebuilt and notifications run.
    while (running) {
      connect()
      if (running) {
        // First notifications belong to a single connection, so they are reset before events
        // arrive again.
        firstNotification.clear()
        getRegisteredLogFiles
        info("Done checking registered logiles at %s".format(hostname))
        // catch ups on old data, since last query lower bound to last query higher bound
        for ((key, range) <- managedLogfiles) {
          // Only ranges with an open gap are caught up, synchronously and before notifications
          // start.
          if (range.queryLowerBound < range.queryHigherBound) {
            info("Catching up %s@%s from %d to %d".format(key, hostname, range.queryLowerBound, range.queryHigherBound))
            queryInRange(key, queryBatchSize, () => running)
            info("Done catching up %s@%s".format(key, hostname))
          }
        }
        // After done one round of one by one catching up, now start real time events notification
        WinEventExecutor.scheduledService.schedule(new CheckNotificationTask, initialSleepTime, TimeUnit.MILLISECONDS)
        // Backfill tasks were scheduled just before, so they run alongside notification delivery;
        // once this returns, they are cancelled ahead of the next reconnect.
        startEventsNotification
        runningTasks.foreach(_.cancel)
        runningTasks.clear()
        managedLogfiles.foreach(lf => info(lf.toString()))
      }
    }
  }

  /**
   * Starts one QueryEventsTask for each log known at this moment, then begins the three-minute
   * host checks.
   */
  class CheckNotificationTask extends Runnable {
    override def run() {
      for (key <- managedLogfiles.keys) {
        val task = new QueryEventsTask(key)
        runningTasks += task
        WinEventExecutor.executor.submit(task)
      }
      WinEventExecutor.scheduledService.schedule(new HostAliveCheckTask, 3, TimeUnit.MINUTES)
    }
  }

  def startEventsNotification {
    // Records at or below queryHigherBound are skipped because a query covers them; newer ones
    // update the range and are forwarded. A log first seen here gets (rn-1, rn-1, rn-1), so its
    // first record counts as in order and leaves (rn, rn, rn).
    def processEvent(msg: String) {
      val logfile = getSimpleField(msg, LOG_FILE_FIELD)
      if (isIncluded(logfile)) {
        val rn = getSimpleFieldAsLong(msg, RECORD_NUMBER_FIELD)
        // Only hold lock when we deal with internal the data structures, which should be fast
        // In contrast, holds the lock when read from network can be slow and queue up all other
        // waiting threads
        lock.synchronized {
          if (managedLogfiles.get(logfile) == None) {
            info("Newly registered log file %s@%s detected".format(logfile, hostname))
            // race condition for real time events send multiple times
            managedLogfiles.put(logfile, LogEventRange(rn - 1, rn - 1, rn - 1))
          }
          val range = managedLogfiles(logfile)
          if (range.queryHigherBound < rn) {
            range.notificationReceived(rn)
            // Forwards the text from MESSAGE_PREFIX up to, but not including, the last "};".
            pipeline << msg.substring(msg.indexOf(MESSAGE_PREFIX), msg.lastIndexOf("};"))
          }
          // Recorded even when the record was skipped; only the first record number per log per
          // connection is kept.
          firstNotification.putIfAbsent(logfile, rn)
        }
      }
    }

    session.startEventsNotification(processEvent(_))
  }

  /**
   * Fetches the bounded gap in batches: (100,2500,x) with batch 1000 queries (100,1100],
   * (1100,2100] and (2100,2500]. The loop test rereads queryHigherBound on every pass.
   */
  def queryInRange(logfile: String, batchSize: Int, shouldRun: () => Boolean) {
    // Keyed by record number in sorted order, so each batch is forwarded in ascending order.
    val queryResults = new ImmutableMapAdaptor[Long, String](SortedMap[Long, String]())

    def collect(msg: String) {
      val rn = getSimpleFieldAsLong(msg, RECORD_NUMBER_FIELD)
      queryResults(rn) = msg
    }
    val range = managedLogfiles(logfile)
    var batchStart = range.queryLowerBound

    while (batchStart < range.queryHigherBound && shouldRun()) {
      val batchEnd = math.min(batchStart + batchSize, range.queryHigherBound)
      val queryString = QUERY_LOG_RANGE_EVENTS.format(logfile, batchStart, batchEnd)

      session.executeQuery(queryString, collect(_))
      lock.synchronized {
        // An empty batch still advances the lower bound, so a resume skips that span.
        if (queryResults.isEmpty) {
          range.queryLowerBound = batchEnd
        }
        for (entry <- queryResults) {
          if (shouldRun()) {
            // The lower bound tracks the last forwarded record, so a stop mid-batch resumes right
            // after it.
            range.queryLowerBound = entry._1
            pipeline << entry._2
          }
        }
      }
      batchStart = batchEnd
      queryResults.clear()
    }

    lock.synchronized {
      // Only a loop that reached the upper bound, rather than one stopped by shouldRun, may
      // collapse the range; a stop during the last batch leaves records unsent.
      if (batchStart == range.queryHigherBound && shouldRun()) {
        // Both bounds collapse onto currentRecord, which notifications may have moved past the
        // original upper bound.
        range.fullySyncUp
      }
    }
  }

  /**
   * Steps forward from queryLowerBound until the log's end is passed, MAX_RECORD_NUMBER is
   * reached, or a notification arrives and bounds the search.
   */
  def queryOpenRange(logfile: String, batchSize: Int, shouldRun: () => Boolean) {
    val queryResults = new ImmutableMapAdaptor[Long, String](SortedMap[Long, String]())
    def collect(msg: String) {
      val rn = getSimpleFieldAsLong(msg, RECORD_NUMBER_FIELD)
      queryResults(rn) = msg
    }

    val range = managedLogfiles(logfile)
    var batchStart = range.queryLowerBound
    var totalRowFetched = 0
    var iteration = 0
    // A fresh range (higher bound 0, as set by getRegisteredLogFiles) may sit far below the first
    // record, so up to maxBatchTry empty batches are allowed; a known range gives up after one.
    val maxIteration = if (range.queryHigherBound == 0) maxBatchTry else 1
    var maxRecord = MAX_RECORD_NUMBER

    while (batchStart < maxRecord && shouldRun()) {
      val batchEnd = batchStart + batchSize
      val queryString = QUERY_LOG_RANGE_EVENTS.format(logfile, batchStart, batchEnd)

      session.executeQuery(queryString, collect(_))
      iteration = iteration + 1
      totalRowFetched += queryResults.size

      // For a fresh range at 0 with batch 1000, giving up after 200 empty tries sets the range to
      // (200000,200000,200000).
      if (totalRowFetched == 0 && iteration >= maxIteration) {
        if (maxIteration != 1) {
          warn("After %d tries with max RecordNumber %d, didn't find anything for %s@%s, give up.".format(iteration, batchEnd, logfile, hostname))
          lock.synchronized {
            range.setAllTo(batchEnd)
          }
        } else {
          info("No new events for %s@%s at %d since last sync up".format(logfile, hostname, batchStart))
        }
        return
      }

      lock.synchronized {
        for (entry <- queryResults) {
          if (shouldRun()) {
            // Once a notification exists, only records below it are sent here. Synced at 5000,
            // notification 5200 makes (5000,5199,5200); forwarding 5199 meets the upper bound, and
            // fullySyncUp leaves (5200,5200,5200).
            firstNotification.get(logfile) match {
              case Some(firstRn) =>
                if (entry._1 < firstRn) {
                  range.queryLowerBound = entry._1
                  pipeline << entry._2
                  // close enough
                  if (range.queryLowerBound == range.queryHigherBound) {
                    info("BatchQuery caught up with notification at RecordNumber %d for %s@%s".format(firstRn, logfile, hostname))
                    range.fullySyncUp
                    return
                  }
                  // Does this guarantee the queryOpenRange won't overlap with notification?
                  maxRecord = firstRn - 1
                }
              case None =>
                // Without a notification, the range follows each forwarded record.
                range.setAllTo(entry._1)
                pipeline << entry._2
            }
          }
        }

        // In the end, need to set state for next run for both running in open or close range
        if (queryResults.isEmpty) {
          // An empty batch after records were found, with no notification bound, means the end of
          // the log was passed.
          if (totalRowFetched > 0 && maxRecord == MAX_RECORD_NUMBER) {
            info("Reached end %s@%s".format(logfile, hostname))
            // break
            return
          }
          firstNotification.get(logfile) match {
            case Some(firstRn) =>
              // Only the lower bound moves, keeping the gap up to the notification open.
              range.queryLowerBound = batchEnd
            case None =>
              // No notification yet, move the whole range to the end of this batch
              range.setAllTo(batchEnd)
          }
        }
      }

      queryResults.clear()
      batchStart = batchEnd
    }
  }

  /**
   * Adds a (0,0,0) range for each included log that has records and is not yet managed; existing
   * ranges stay untouched.
   */
  def getRegisteredLogFiles {
    def processLogFile(logfileEntry: String) {
      val logfile = getSimpleField(logfileEntry, LOGFILES_NAME)
      if (isIncluded(logfile)) {
        managedLogfiles.putIfAbsent(logfile, LogEventRange(0, 0, 0))
        info("Will handle logfile %s@%s".format(logfile, hostname))
      }
    }

    session.executeQuery(QUERY_LOG_FILES, processLogFile(_))
  }

  /**
   * Retries every retryConnection milliseconds, building a new session each time, until one
   * connects or the input stops.
   */
  def connect(): Unit = {
    var success = false
    while (running && !success) {
      try {
        session = WMILogEventSession(hostname, domain, username, password)
        session.connect
        success = true
        info("Successfully connected to %s".format(hostname))
      } catch {
        case e: Exception =>
          e.getCause match {
            case _: ClosedByInterruptException =>
              info("Failed connecting to %s and will retry %d seconds later".format(hostname, retryConnection / 1000))
            // reset the interrupted flag here since ClosedByInterruptException creates this.
              Thread.interrupted()
            case cause =>
              info(cause, "Failed connecting to %s and will retry %d seconds later".format(hostname, retryConnection / 1000))
          }
          Util.sleepQuietly(retryConnection)
      }
    }
  }

  /**
   * Tries a TCP connect to port 135 with a 1000 ms timeout. On success the probe reschedules
   * itself three minutes later; on failure it closes the session and cancels the tasks without
   * rescheduling.
   */
  class HostAliveCheckTask() extends Runnable {
    def run() {
      if (running) {
        val sock = new Socket()
        try {
          sock.connect(new InetSocketAddress(InetAddress.getByName(hostname), 135), 1000)
          WinEventExecutor.scheduledService.schedule(new HostAliveCheckTask, 3, TimeUnit.MINUTES)
        } catch {
          case e: Throwable =>
            warn("Host %s not reachable, closing session".format(hostname))
            if (session != null) {
              session.close
            }
            runningTasks.foreach(_.cancel)
            runningTasks.clear()
        } finally {
          try {
            sock.close()
          } catch {
            case t: Throwable =>
              // ignore error on close
              Util.noop()
          }
        }
      }
    }
  }

  /**
   * A log named in watchList uses its own flag, even false; any other log uses the Others flag.
   */
  private def isIncluded(logfile: String) = namedLogFiles.getOrElse(logfile, includeOthers)

  def getManagedLogFiles = managedLogfiles.toMap

  /**
   * Reads a value from text such as Logfile = "Application";\n, returning Application without the
   * quotes. A match at index 0, or no following ";\n", is logged and returns null.
   */
  private def getSimpleField(mofString: String, fieldName: String): String = {
    val pstr = "%s = ".format(fieldName)

    val start = mofString.indexOf(pstr)
    if (start > 0) {
      val startIndex = mofString.indexOf(pstr) + pstr.length
      val endIndex = mofString.indexOf(";\n", startIndex)

      if (endIndex > 0) {
        val maybeQuoted = mofString.substring(startIndex, endIndex)
        if (maybeQuoted.charAt(0) == '"')
          return maybeQuoted.substring(1, maybeQuoted.length - 1)
        else
          return maybeQuoted
      }
    }

    info("Failed to parse field %s from %s".format(fieldName, mofString))
    null
  }

  // Record numbers go up to MAX_RECORD_NUMBER, past the range of an Int.
  private def getSimpleFieldAsLong(mofString: String, fieldName: String) = getSimpleField(mofString, fieldName).toLong

  // During restore, need to be locked with getPositionToStore
  val linePattern = "(.+):(.+)".r
  // logFile1:queryLowerBound1,queryHigherBound1,currentRecord1&logFile2:queryLowerBound2,queryHigherBound2,currentRecord2
  // split on & several times, then have a map, logFile => Range
  override def restoreLastStoredPosition(pos: String) {
    // The greedy first group splits at the last colon, so "Application:10,14,15" gives Application
    // and (10,14,15).
    val storedPos = (pos.split("&").map(
      line => line match {
        case linePattern(logfile, range) => (logfile, LogEventRange(range))
        // An entry without a colon, such as an empty position, is left out.
        case _ => null
      }
      )).filter(_ != null).toMap
    // Replaced as a whole under the lock, so getPositionToStore never sees a half-restored map.
    lock.synchronized {
      managedLogfiles.clear()
      for (entry <- storedPos) {
        managedLogfiles(entry._1) = entry._2
      }
    }
  }

  /**
   * Produces the form Application:10,14,15&System:7,7,7 in map iteration order, which
   * restoreLastStoredPosition parses.
   */
  override def getPositionToStore: String = {
    lock.synchronized {
      (for (entry <- managedLogfiles)
        yield ("%s:%s".format(entry._1, entry._2.toPosition))).toSeq.mkString("&")
    }
  }

}
