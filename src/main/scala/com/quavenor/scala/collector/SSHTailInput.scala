/*
 * Streams the lines of a remote file into the pipeline by running tail -f over SSH, resuming right
 * after the number of lines already delivered. The execute loop connects, kills leftover tail
 * processes, reads the file's inode and line count, then opens a tail session and reads lines,
 * bumping a counter that is also the stored position. A scheduled InputMovementTask checks whether
 * that counter has advanced and, if not, re-reads the inode; a changed inode sets the rotated
 * flag, which the read loop turns into a restart from line one. When a semaphore is supplied, a
 * permit is taken before connecting and held until the counter reaches the initial line count, or
 * until a failure or close releases it. Connection loss, read errors and long stalls all call
 * close, which clears the connected flag so the outer loop reconnects.
 */
package com.quavenor.scala.collector

import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import java.io._
import com.quavenor.scala.collector.blade.{SSHBlade, BladeConfigurationTrait, SSHAuthMethod}
import com.trilead.ssh2._
import java.util.concurrent.{TimeUnit, Semaphore}
import SSHAuthMethod._
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.Util
import input.{BoundedBufferInputStream, LogFileInput}
import com.quavenor.interchange.collector.v1.CollectorMetric

/**
 * ssh into a server and tail a file.
 * approach: get inode and wc -l to get line num first;
 * kill any existing tail process;
 * open a pipe to run tail -f -n+num
 * start a routine to monitor the inode
 */
class SSHTailInput(val blade: BladeConfigurationTrait, val username: String, val hostname: String,
                   val filename: String, val password: Option[String] = None, val keyPath: Option[String] = None,
                   val keyPassword: Option[String] = None, val authMethod: SSHAuthMethod.Value = PASSWORD,
                   val port: Int = 22, val permits: Semaphore = null)
  extends LogFileInput with ModuleConfiguration with ServerHostKeyVerifier with Logging {
  // Key authentication needs a key path because connect calls keyPath.get on it.
  if (authMethod == KEY) {
    if (keyPath == None) {
      throw new IllegalArgumentException("must provide keypath")
    }
  }

  /**
   * When true, start and stop skip all their work.
   */
  var noCredential = false

  /**
   * Milliseconds passed to connection.connect; both default to 3000.
   */
  val ConnectTimeOut = config.getInt("collector.sshtail.connectTimeOut", 3 * 1000)
  val KeyExchangeTimeOut = config.getInt("collector.sshtail.keyxTimeOut", 3 * 1000)
  /**
   * Seconds between movement checks; it is multiplied by 1000 where it is used as a sleep after a
   * failed file-info attempt.
   */
  private val inputCheckFrequency = config.getInt("collector.sshtail.intputCheckFrequency", 15)

  /**
   * -1 means no inode has been recorded yet, and the setter never treats a non-positive old value
   * as a rotation.
   */
  private val _inode = new AtomicLong(-1)
  private val _rotated = new AtomicBoolean(false)
  /**
   * Lets a permit be taken at most once and released only when held; the compareAndSet in release
   * gives exactly one release per acquire.
   */
  private val permitAcquired = new AtomicBoolean(false)
  /**
   * Count of lines delivered, used as the stored position and as the next tail start line.
   */
  private val _linesRead = new AtomicLong(0)
  val _connected = new AtomicBoolean(false)

  var connection: Connection = null
  var session: Session = null
  var tailStream: BoundedBufferInputStream = null

  def rotated = _rotated.get

  def inode = _inode.get

  /**
   * Example: old 1234, new 5678 sets rotated; old -1, new 5678 does not. Only execute clears the
   * flag.
   */
  def inode_=(inum: Long) {
    val oldval = _inode.getAndSet(inum)
    if (oldval > 0 && oldval != inum) {
      info("File %s@%s rotated.".format(filename, hostname))
      _rotated.set(true)
    }
  }

  /**
   * Before any position is restored, "0" is reported.
   */
  override def currentPosition = _currentPosition match {
    case null => "0"
    case cp => cp
  }

  def linesRead = _linesRead.get

  def linesRead_=(lr: Long) {
    _linesRead.set(lr)
  }

  def connected = _connected.get

  def connected_=(c: Boolean) {
    _connected.set(c)
  }

  def name = filename

  override def host = hostname
  
  def addMetrics(collectorMetric: CollectorMetric) = { 
    /* no-op */
  }

  def getBladeConfiguration = blade

  /**
   * Blocks on the semaphore until a permit is free.
   */
  def acquirePermitIfNotYet = {
    if (permits != null && !permitAcquired.get) {
      info("%s Acquiring permit....".format(hostname))
      permits.acquire
      permitAcquired.set(true)
      info("%s Permit acquired....".format(hostname))
    }
  }

  def releasePermitIfHold = {
    if (permits != null && permitAcquired.compareAndSet(true, false)) {
      permits.release
      info("%s Permit released....".format(hostname))
    }
  }

  /**
   * The position is the line count as a decimal string; restoring a non-numeric string throws from
   * toLong.
   */
  override def getPositionToStore = _linesRead.get.toString

  override def restoreLastStoredPosition(pos: String) {
    _linesRead.set(pos.toLong)
    _currentPosition = pos
  }

  override def start {
    if (!noCredential) {
      info("Starting %s@%s".format(filename, hostname))
      connection = new Connection(hostname, port)
      // The monitor closes only while connected, so losing an already closed connection does
      // nothing further.
      connection.addConnectionMonitor(new ConnectionMonitor {
        def connectionLost(reason: Throwable) {
          println("Connection to %s lost for sshtail %s".format(hostname, filename))
          if (connected) {
            warn(reason, "Connection to remote %s@%s lost", username, hostname)
            close
          }
        }
      })
      super.start
    }
  }

  /**
   * The permit is released first, and the remote tail is killed while the connection is still
   * usable, before super.stop and close.
   */
  override def stop = {
    if (!noCredential) {
      info("Stopping %s@%s".format(filename, hostname))
      releasePermitIfHold
      if (connected) {
        killTail
      }
      super.stop
      close
    }
  }

  /**
   * An interrupt stops the input; any other exception propagates.
   */
  def safeRun = {
    try {
      execute
    } catch {
      case e: InterruptedException => {
        info("Thread interrupted, exiting...")
        stop
      }
    }
  }

  /**
   * Each pass of the outer loop is one connect and one tail session; it repeats after a close or a
   * rotation.
   */
  private def execute {
    while (running) {
      acquirePermitIfNotYet
      var initialLineNum = 0L
      connect()
      // Removes a tail of this file left over from an earlier session before a new one starts.
      killTail

      if (!rotated) {
        // get inode first to start file rotation monitoring
        var inodeSuccess = false
        while (!inodeSuccess && running && connected) {
          try {
            acquirePermitIfNotYet
            val ci = getCurrentInfo(true)
            inode = ci._1
            initialLineNum = ci._2
            inodeSuccess = true
          } catch {
            case e => {
              // give up the permit if could not get current info
              releasePermitIfHold
              Util.sleep(inputCheckFrequency * 1000)
            }
          }
        }
        // A rotation seen here means the inode differs from the one recorded before, so the old
        // line count no longer applies.
        if (rotated) {
          info("File %s@%s get rotated while when first started".format(filename, hostname))
          linesRead = 0
        }

        // release permit if we are done with catch up
        val linesToCatch = initialLineNum - linesRead
        info("%s@%s initially %d, %d to catch up".format(filename, hostname, initialLineNum, linesToCatch))
        if (linesToCatch <= 0) {
          releasePermitIfHold
        }
      }
      // Cleared so that only a rotation during the new session is acted on.
      _rotated.set(false)

      if (running && connected) {
        session = connection.openSession
        // -n+N starts at line N counted from 1, so 400 lines read gives -n+401.
        session.execCommand("tail -f -n+%d %s".format(linesRead + 1, filename))
        tailStream = new BoundedBufferInputStream(session.getStdout, SSHBlade.maxBufferSize)
        val in = new BufferedReader(new InputStreamReader(tailStream))

        // The first check compares against the count at session start with no stalls counted.
        SSHBlade.scheduler.schedule(new InputMovementTask(linesRead, 0), inputCheckFrequency, TimeUnit.SECONDS)

        var line = ""
        try {
          while (running && line != null && connected) {
            try {
              // The ready check keeps the loop from blocking, so it can notice the rotated,
              // running and connected flags.
              if (in.ready()) {
                line = in.readLine()
                if (line == null) {
                  // reach the end of the input
                  if (running) {
                    warn("Lost connection with %s@%s:%s", username, hostname, filename)
                    close
                  }
                } else {
                  // The counter is incremented before the line is handed on; reaching the initial
                  // line count means catch-up is done.
                  if (_linesRead.incrementAndGet >= initialLineNum) {
                    releasePermitIfHold
                  }
                  pipeline << line
                }
              } else if (rotated) {
                // no data and rotated, close current input and reopen
                releasePermitIfHold
                killTail
                try {
                  session.close
                } catch {
                  case e => Util.noop
                }
                // reset line to null to get outside the loop
                line = null
                // The next tail runs with -n+1 on the new file; connect returns at once because
                // the connection is still up.
                linesRead = 0
              } else {
                // just sleep a little bit
                Util.sleep(200)
              }
            } catch {
              // Any read error closes the connection and ends the inner loop, and the outer loop
              // reconnects.
              case e: Exception => {
                warn(e, "Error while reading from %s@%s:%s", username, hostname, filename)
                close
                line = null
              }
            }
          }
        } finally {
          try {
            in.close
          } catch {
            case e => Util.noop
          }
          try {
            tailStream.close
          } catch {
            case e => Util.noop
          }
        }
      }
    }
  }

  /**
   * Will repeatedly try to establish a connection while the input is running
   */
  def connect(retryConnection: Long = 5000) {
    // Returning here lets a rotation restart reuse the open connection.
    if (connected) {
      return
    }

    var success: Boolean = false
    // Retries every retryConnection milliseconds while running, giving up the permit during each
    // wait.
    while (running && !success) {
      info("Connecting to '%s'".format(hostname))
      try {
        connection.connect(this, ConnectTimeOut, KeyExchangeTimeOut)
        success = true
      } catch {
        case e => {
          // release permit if could not connect
          releasePermitIfHold
          warn("Could not connect to remote host '%s:%d', will retry in %d seconds", hostname, port, retryConnection / 1000)
          try {
            connection.close()
          } catch {
            case e1 => Util.noop
          }
          Util.sleep(retryConnection)
        }
      }
    }

    if (running) {
      var authenticationMessage = ""
      // At this moment the ServerHostKey has been verified (or not, depending on
      // your implementation of #verifyServerHostKey).
      val authenticated = authMethod match {
        case KEY => {
          authenticationMessage = "Authentication to: '%s' as: '%s' with public key".format(hostname, username)
          info(authenticationMessage)
          // A missing key password is passed as null.
          connection.authenticateWithPublicKey(username, new File(keyPath.get), keyPassword match {
            case Some(x) => x
            case None => null
          })
        }
        case PASSWORD => {
          authenticationMessage = "Authentication to: '%s' as: '%s' with password".format(hostname, username)
          info(authenticationMessage)
          // A missing password is sent as an empty string.
          connection.authenticateWithPassword(username, password match {
            case Some(x) => x
            case _ => ""
          })
        }
        case _ => throw new IllegalArgumentException("authMethod not supported.")
      }

      if (!authenticated) {
        // connected is still false, so close below would leave the connection open
        connection.close()
        stop
        // safeRun catches only InterruptedException, so this IOException escapes it.
        throw new IOException("%s failed.".format(authenticationMessage))
      }

      info("successfully ssh into %s as %s".format(hostname, username))
      connected = true
    }
  }

  /**
   * Skips leading non-digits and captures the first number, which must be followed by at least one
   * more character; "  1000 app.log" yields 1000.
   */
  val wcLinePattern = """\D*(\d+).+""".r

  private def getCurrentInfo(withLineNum: Boolean = false): Tuple2[Long, Long] = {
    // Expects the inode in field 0 and the mode string in field 1 of the output split on single
    // spaces.
    val parts = executeOneLiner("ls -lid %s".format(filename)).split(" ")
    // A directory ends the input for good by setting running to false.
    if (parts(1).startsWith("d")) {
      val errMsg = "%s@%s is a directory, quit input...".format(filename, hostname)
      warn(errMsg)
      close
      running = false
      throw new IOException(errMsg)
    }

    val inodeNum = parts(0).toLong
    if (withLineNum) {
      val lineNum = executeOneLiner("wc -l %s".format(filename)) match {
        case wcLinePattern(num) => num.toLong
        case _ => 0L
      }
      (inodeNum, lineNum)
    } else {
      (inodeNum, 0)
    }
  }

  /**
   * Each call opens its own session and returns only the first stdout line, or null if there is
   * none.
   */
  private def executeOneLiner(command: String): String = {
    var session: Session = null
    var gobbler: StreamGobbler = null
    var in: BufferedReader = null
    try {
      session = connection.openSession
      session.execCommand(command)
      gobbler = new StreamGobbler(session.getStdout)
      in = new BufferedReader(new InputStreamReader(gobbler))
      in.readLine()
    } finally {
      try {
        in.close
      } catch {
        case e => Util.noop
      }
      try {
        gobbler.close
      } catch {
        case e => Util.noop
      }
      try {
        session.close
      } catch {
        case e => Util.noop
      }
    }
  }

  /**
   * Clearing connected ends the read loop and makes the next connect reconnect.
   */
  def close {
    releasePermitIfHold
    if (connected) {
      try {
        session.close()
      } catch {
        case e => Util.noop
      }
      try {
        connection.close()
      } catch {
        case e => Util.noop
      }
      connected = false
    }
  }

  /**
   * Kills every process whose ps line contains both "tail" and the file name, in a separate
   * session that does not wait for the command.
   */
  private def killTail {
    if (connected) {
      var session: Session = null
      try {
        session = connection.openSession
        session.execCommand("kill `ps -ef | grep tail | grep %s | grep -v grep |awk '{print $2}'`".format(filename))
      } catch {
        case e => Util.noop
      }
      try {
        session.close
      } catch {
        case e => Util.noop
      }
    }
  }

  /**
   * Accepts all host keys.
   */
  def verifyServerHostKey(hostname: String, port: Int, serverHostKeyAlgorithm: String, serverHostKey: Array[Byte]) = true

  /**
   * Equality uses file name and host only, matching hashCode.
   */
  override def equals(that: Any): Boolean = {
    that match {
      case other: SSHTailInput => {
        other.name == name &&
          other.host == host
      }
      case _ => false
    }
  }

  override def hashCode() = {
    41 * hostname.hashCode + filename.hashCode
  }

  /**
   * currentLine is the counter when this check was scheduled; noMoveTimes counts consecutive
   * checks without progress.
   */
  class InputMovementTask(currentLine: Long, noMoveTimes: Int) extends Runnable {
    def run() {
      if (!running) {
        return
      }

      var accumulatedNoMoveTimes = 0
      var reschedule = false
      // Progress reschedules with the stall count back at 0.
      if (linesRead > currentLine) {
        reschedule = true
      } else {
        if (connected) {
          info("file %s@%s not moving at %d, checking whether it is rotated...".format(filename, hostname, linesRead))
          accumulatedNoMoveTimes = noMoveTimes + 1

          try {
            // The inode setter may set rotated, and a rotation stops rescheduling; the next
            // session schedules a fresh task.
            inode = getCurrentInfo()._1
            reschedule = !rotated
          } catch {
            case e: Exception => {
              info(e, "error getting file info, will reconnect and try....")
              if (tailStream != null) {
                // Closing the stream with the error wakes the reader so it can fail and reconnect.
                tailStream.close(e)
              }
              close
            }
          }
        }
      }

      if (reschedule) {
        // The count reaches 9 after nine consecutive stalled checks, about 135 seconds at the
        // default 15; close then forces a reconnect, and the new session schedules its own task.
        if (accumulatedNoMoveTimes > 8) {
          info("file %s@%s not moving for a while, reconnect".format(filename, hostname))
          close
        } else {
          SSHBlade.scheduler.schedule(new InputMovementTask(linesRead, accumulatedNoMoveTimes), inputCheckFrequency, TimeUnit.SECONDS)
        }
      }
    }
  }

}
