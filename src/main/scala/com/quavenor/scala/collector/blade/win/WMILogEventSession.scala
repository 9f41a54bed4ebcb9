/*
 * Opens j-Interop DCOM sessions to the WMI service on a Windows host and hands the text of each
 * WMI object to a callback, either from a one-off query or from an endless notification loop.
 * connect builds the notification session up front and sets the shared active flag. executeQuery
 * builds its own query session on first use and can retry once. Each session build is guarded by a
 * watchdog task on the scheduled executor that interrupts the connecting thread if setup runs past
 * connectionTimeout. close clears active, which stops both loops at their next check, and destroys
 * both sessions.
 */
package com.quavenor.scala.collector.blade.win

import java.util.concurrent.{ScheduledExecutorService, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level

import com.quavenor.scala.collector.blade.win.WinEventLogInputConstants._
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging
import org.jinterop.dcom.common.JISystem
import org.jinterop.dcom.core._
import org.jinterop.dcom.impls.JIObjectFactory
import org.jinterop.dcom.impls.automation.{IJIDispatch, IJIEnumVariant}

object WMILogEventSession {

  /**
   * Summed with FORWARD_ONLY into 0x30, the flags argument of ExecNotificationQuery.
   */
  val RETURN_IMMEDIATE = 0x10
  val FORWARD_ONLY = 0x20

  val WMI_DEFAULT_NAMESPACE = "ROOT\\CIMV2"
  val WBEM_SCRIPTING_LOCATOR = "WbemScripting.SWbemLocator"

  // Runs once, when the companion is first touched, so it comes before any session that apply
  // builds.
  JISystem.setAutoRegisteration(true)
  // Shutup Jinterop it's very noisy
  JISystem.getLogger.setLevel(Level.OFF)
  // Failure to switch off the built-in handler is ignored, since logging is already silenced.
  try {
    JISystem.setInBuiltLogHandler(false)
  } catch {
    case _: Exception =>
      Util.noop()
  }

  def apply(hostname: String,
            domain: String,
            username: String,
            password: String): WMILogEventSession = {
    // Every session made here shares the one scheduled executor for its connection watchdogs.
    new WMILogEventSession(hostname, domain, username, password, WinEventExecutor.scheduledService)
  }
}

class WMILogEventSession(hostname: String,
                         domain: String,
                         username: String,
                         password: String,
                         scheduledService: ScheduledExecutorService)
     extends LogEventSession with Logging {

  import WMILogEventSession._

  /**
   * These are mutable and in milliseconds, and are read only when a session is made, so set them
   * before connect or before the first executeQuery.
   */
  var queryBatchSize = 1000
  var connectionTimeout = 6000
  var querySessionTimeout = 12000
  /**
   * Kept long (30 minutes) because NextEvent blocks on the socket until an event arrives.
   */
  var notificationSessionTimeout = 30 * 60 * 1000

  private val active = new AtomicBoolean(false)

  private var session: JISession = null
  private var wbemServices: IJIDispatch = null

  private var notificationSession: JISession = null
  private var noficiationWbemServices: IJIDispatch = null

  /**
   * Must run before startEventsNotification and executeQuery: without it active stays false, so
   * executeQuery does nothing, and the notification services stay null.
   */
  def connect: Unit = {
    // eagerly make a session
    val conResult = makeSession(notificationSessionTimeout)
    notificationSession = conResult._1
    noficiationWbemServices = conResult._2
    active.set(true)
  }

  private def makeSession(timeout: Int): (JISession, IJIDispatch) = {

    var sess: JISession =  null
    val sessionHandled = new AtomicBoolean(false)

    try {
      // Scheduled before createSession so the watchdog covers the whole handshake, not just the
      // WMI calls.
      scheduledService.schedule(new ConnectionCheckTask(Thread.currentThread(), sessionHandled), connectionTimeout, TimeUnit.MILLISECONDS)

      sess = JISession.createSession(domain, username, password)
      sess.useSessionSecurity(true)
      sess.setGlobalSocketTimeout(timeout)

      val wbemLocatorComObj = new JIComServer(JIProgId.valueOf(WBEM_SCRIPTING_LOCATOR), hostname, sess)
      val wbemLocator = JIObjectFactory.narrowObject(wbemLocatorComObj.createInstance().queryInterface("00020400-0000-0000-c000-000000000046")).asInstanceOf[IJIDispatch]

      // Credentials come from the session. Only the host, the namespace and a zero flag are
      // passed, and the services object comes back in slot 0.
      val results: Array[JIVariant] = wbemLocator.callMethodA("ConnectServer",
        Array[Object](new JIString(hostname),
          new JIString(WMI_DEFAULT_NAMESPACE),
          JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(),
          new Integer(0),
          JIVariant.OPTIONAL_PARAM())).toArray

      val wbemServ = JIObjectFactory.narrowObject(results(0).getObjectAsComObject).asInstanceOf[IJIDispatch]

      // Set before returning so the pending watchdog cannot interrupt this thread after it has
      // moved on. A watchdog that fired already interrupted it: that interrupt is cleared, since
      // the connection was made.
      sessionHandled.synchronized {
        if (!sessionHandled.compareAndSet(false, true)) Thread.interrupted()
      }
      (sess, wbemServ)

    } catch {
      // Marking the attempt handled stops a later watchdog from interrupting this thread. sess may
      // still be null, so errors from destroying it are swallowed before the original error is
      // rethrown.
      case e: Exception =>
        sessionHandled.set(true)
        try {
          JISession.destroySession(sess)
        } catch {
          case _: Throwable =>
            Util.noop()
        }
        throw e
    }

  }

  /**
   * Clearing active first lets running loops stop. The session fields keep their references
   * afterwards.
   */
  def close: Unit = {
    info("Closing WMI Session to %s".format(hostname))
    active.set(false)
    if (session != null) {
      try {
        JISession.destroySession(session)
      }
      catch {
        case _: Exception =>
          Util.noop()
      }
    }

    if (notificationSession != null) {
      try {
        JISession.destroySession(notificationSession)
      }
      catch {
        case _: Exception =>
          Util.noop()
      }
    }
  }

  /**
   * Starts listening for log events, delivering them to the specified callback.
   *
   * @param process the function to invoke per event
   */
  override def startEventsNotification(process: (String) => Unit): Unit = {

    // Any failure here, including the null services from a missing connect, is logged and ends in
    // close.
    try {
      val eventSourceSet: Array[JIVariant] = noficiationWbemServices.callMethodA("ExecNotificationQuery",
        Array[Object](new JIString(QUERY_FOR_ALL_LOG_EVENTS),
          new JIString("WQL"),
          new JIVariant(RETURN_IMMEDIATE + FORWARD_ONLY))
      ).toArray

      val wbemEventSource = JIObjectFactory.narrowObject(eventSourceSet(0).getObjectAsComObject).asInstanceOf[IJIDispatch]

      // active is checked only between events. A close therefore takes effect once NextEvent
      // returns or its socket timeout throws.
      while (active.get()) {
        val eventAsVariant = wbemEventSource.callMethodA("NextEvent", Array[Object](JIVariant.OPTIONAL_PARAM())) (0)
        val wbemEvent = JIObjectFactory.narrowObject(eventAsVariant.getObjectAsComObject).asInstanceOf[IJIDispatch]
        val objTextAsVariant = wbemEvent.callMethodA("GetObjectText_", Array[Object](new Integer(1))) (0)
        val asText = objTextAsVariant.getObjectAsString().getString
        try {
          process(asText)
        } catch {
          case e: Exception =>
            info(e, "Unexpected error process notification event %s".format(asText))
        }
      }

    } catch {
      case e: Exception =>
        info(e, "Encountered connection of COM setting problem")
        close
    }
  }

  override def executeQuery(query: String, process: (String) => Unit): Unit = {
    // A cached session may have gone stale, so it gets one retry. For example, attempt 1 fails,
    // the session is destroyed and nulled, and attempt 2 reconnects. A fresh connection gets one
    // attempt only.
    val maxAllowed = if (session == null) 1 else 2

    var attempt = 0
    var done = false
    var cause: Exception = null

    // If not connected or already closed, no attempt runs and nothing is thrown.
    while (attempt < maxAllowed && !done && active.get()) {
      try {
        if (session == null) {
          val conResult = makeSession(querySessionTimeout)
          session = conResult._1
          wbemServices = conResult._2
        }

        val eventSourceSet: Array[JIVariant] = wbemServices.callMethodA("ExecQuery",
          Array[Object](new JIString(query), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM())).toArray

        val wbemEventSource = JIObjectFactory.narrowObject(eventSourceSet(0).getObjectAsComObject).asInstanceOf[IJIDispatch]
        val enumVariant = JIObjectFactory.narrowObject(wbemEventSource.get("_NewEnum").getObjectAsComObject.queryInterface("00020404-0000-0000-C000-000000000046")).asInstanceOf[IJIEnumVariant]

        // Walk the result enumeration one item at a time while the session is active
        val num = wbemEventSource.get("Count").getObjectAsInt()
        // Count is read once. Each next(1) yields a JIArray whose variants are walked below.
        for (i <- 1 to num if active.get()) {
          val values = enumVariant.next(1)
          val arr = values(0).asInstanceOf[JIArray]
          val arrayObj = arr.getArrayInstance().asInstanceOf[Array[Object]]
          for (wo <- arrayObj) {
            val od = JIObjectFactory.narrowObject(wo.asInstanceOf[JIVariant].getObjectAsComObject).asInstanceOf[IJIDispatch]
            val v2 = od.callMethodA("GetObjectText_", Array[Object](new Integer(1))) (0)
            val asText = v2.getObjectAsString().getString
            try {
              process(asText)
            } catch {
              case e: Exception =>
                info(e, "Unexpected error process query event %s".format(asText))
            }
          }
        }

        done = true

      } catch {
        // A failure mid-enumeration restarts the query on retry, so objects already passed to
        // process are delivered again.
        case e: Exception =>
          cause = e
          attempt += 1
          try {
            JISession.destroySession(session)
          } catch {
            case _: Throwable =>
              Util.noop()
          } finally {
            session = null
          }
      }
    }

    // Reached only when every attempt failed. The last cause is rethrown after closing.
    if (attempt >= maxAllowed) {
      close
      throw cause
    }
  }

  private class ConnectionCheckTask(connectingThread: Thread, sessionHandled: AtomicBoolean) extends Runnable {
    /**
     * Locks the same object as the success path in makeSession, so exactly one side wins the
     * compareAndSet. If this task wins, the thread is interrupted; if makeSession wins first, this
     * does nothing.
     */
    override def run(): Unit = sessionHandled.synchronized {
      if (sessionHandled.compareAndSet(false, true)) {
        info("Connection timeout when connecting to %s".format(hostname))
        connectingThread.interrupt()
      }
    }
  }

}
