/*
 * Tracks log-file inputs by content fingerprint and decides after each directory scan which of
 * them get a worker thread. A scan's Set[FileInfo] enters through process. It re-keys inputs whose
 * fingerprint grew, drops inputs whose fingerprint vanished and retires files older than
 * maxAgeInMilli. It also follows renames and collects files with unread bytes as candidates.
 * getNewWorkingSet keeps at most maxThreads candidates; inputs leaving that set are suspended, and
 * new ones are started and submitted to the pool once start has run. All map state is guarded by
 * the instance monitor.
 */
package com.quavenor.scala.collector.blade.wildcard

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}

import com.quavenor.scala.collector.blade.BladeInputsHandler
import com.quavenor.scala.collector.blade.wildcard.DirectoryScanner.FINGER_PRINT_SIZE
import com.quavenor.scala.collector.input.{Input, ResumableLogFileInput}
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.{Processor, Wire}

import scala.collection.mutable

class WildcardInputsHandler(val config: WildcardBladeConfiguration)
  extends Processor[Set[FileInfo], Set[FileInfo]] with BladeInputsHandler with Logging {

  /**
   * Idle time in milliseconds after which an input with no unread bytes is stopped; atomic so
   * another thread can change it.
   */
  val fdTimeout = new AtomicInteger(5 * 60 * 1000)
  /**
   * Recently modified files with short fingerprints are re-checked within this many milliseconds,
   * in case their fingerprint has grown.
   */
  private val fingerPrintGracePeriod = 15 * 1000

  private var threadPool: ExecutorService = null

  /**
   * Fingerprints whose inputs are currently started; getNewWorkingSet keeps it at most maxThreads
   * large.
   */
  private val workingSet = new mutable.HashSet[String]
  private val managedInputs = new mutable.HashMap[String, ResumableLogFileInput]
  /**
   * Same inputs as managedInputs, keyed by file name; process keeps the two maps in step through
   * re-keys, renames and removals.
   */
  private val inputsByName = new mutable.HashMap[String, ResumableLogFileInput]
  /**
   * Last time the file was seen with unread bytes; drives the fdTimeout check.
   */
  private val lastShouldDispatched = new mutable.HashMap[String, Long]
  /**
   * Last time the input entered the working set; the fairness ordering picks the smallest value
   * first.
   */
  private val lastDispatched = new mutable.HashMap[String, Long]

  case class TimeEnrolledInput(timeEnrolled: Long, input: ResumableLogFileInput)

  /**
   * Inputs whose fingerprint disappeared, parked with the time they left, so a file reappearing
   * within five scan intervals reuses its input.
   */
  var removedInputs = new mutable.HashMap[String, TimeEnrolledInput]

  /**
   * Counts process calls; every fairnessFactor-th call (here the fifth) orders candidates by
   * lastDispatched instead of lastModified.
   */
  private var fairRun = 0
  private val fairnessFactor = 5
  private val running = new AtomicBoolean(false)

  // Synchronized with process, so it never sees running before the new pool is there.
  def start: Unit = synchronized {
    // compareAndSet makes a repeated start a no-op.
    if (running.compareAndSet(false, true)) {
      threadPool = Executors.newCachedThreadPool(new WildcardThreadFactory(config.id))
      synchronized {
        workingSet.foreach(key => {
          managedInputs.get(key).foreach(in => {
            in.setBladePipeline(bladePipeline)
            in.start
          })
          threadPool.submit(managedInputs.get(key).get)
        })
      }
    }
  }

  override def stop(gracePeriod: Int): Unit = {
    // Clearing workingSet makes the next process treat every selected candidate as newly entering,
    // so it is started again.
    if (running.compareAndSet(true, false)) {
      synchronized {
        managedInputs.values.foreach(_.stop)
        workingSet.clear()
      }
      threadPool.shutdown()
    }
  }

  /**
   * Reads forceTail and maxThreads, falling back to current values, and restarts only on a change;
   * with maxThreads 4, a map holding maxThreads 8 gives stop, update and start.
   */
  def configHandler(newConfig: Map[String, Any]): Unit = {
    val newForceTail = newConfig.get("forceTail").getOrElse(config.forceTail).asInstanceOf[Boolean]
    val newMaxThreads = newConfig.get("maxThreads").getOrElse(config.maxThreads).asInstanceOf[Int]

    if (newForceTail != config.forceTail || newMaxThreads != config.maxThreads) {
      info("Starting/Restarting WildcardInputHandler taking config maxThreads=%s forceTail=%s"
        .format(newMaxThreads, newForceTail))
      stop(0)
      config.forceTail = newForceTail
      config.maxThreads = newMaxThreads
      start
    }
  }

  override def handleInputs(inputs: Iterable[Input[_]], immediate: Boolean): Unit = {
    synchronized {
      inputs.foreach(input => {
        try {
          val in: ResumableLogFileInput = input.asInstanceOf[ResumableLogFileInput]
          // getOrElseUpdate keeps the first input registered for a fingerprint or name; later
          // duplicates are ignored.
          managedInputs.getOrElseUpdate(in.fingerPrint, in)
          inputsByName.getOrElseUpdate(in.name, in)
          // Zero timestamps mean a newly registered input sorts first in the fairness ordering.
          lastShouldDispatched.getOrElseUpdate(in.fingerPrint, 0)
          lastDispatched.getOrElseUpdate(in.fingerPrint, 0)
        } catch {
          // Inputs earlier in the batch stay registered; the rethrow aborts the rest.
          case e: ClassCastException => {
            error("only handle ResumeableLogFileInput")
            throw e
          }
        }
      })
    }
  }

  override def inputs: Iterable[Input[_]] = synchronized {
    managedInputs.values
  }

  def process(in: Wire[Set[FileInfo]], allFileInfo: Set[FileInfo],
              outs: Seq[Wire[Set[FileInfo]]]) = {
    process(allFileInfo)
  }

  def process(allFileInfo: Set[FileInfo]): Unit = {
    val candidates = mutable.ListBuffer[FileInfo]()
    var needPersist = false

    synchronized {
      // Must run before the discard pass, otherwise an input whose fingerprint grew would be
      // missing from newKeySet and would be stopped and parked. A larger fpBytes than fpBytesUsed
      // moves the input to its new key while keeping its working-set membership and timestamps.
      allFileInfo.filter(info => ((info.fpBytes <= FINGER_PRINT_SIZE) &&
        (info.lastModified > System.currentTimeMillis() - fingerPrintGracePeriod)))
        .foreach(fi => {
          inputsByName.get(fi.name) match {
            case Some(input) => {
              if (input.fpBytesUsed < fi.fpBytes) {
                info("file %s assumes a new fingerPrint.".format(input.name))
                if (workingSet.remove(input.fingerPrint)) {
                  workingSet.add(fi.fingerPrint)
                }
                lastDispatched.remove(input.fingerPrint) match {
                  case Some(x) => lastDispatched(fi.fingerPrint) = x
                  case _ => Util.noop()
                }
                lastShouldDispatched.remove(input.fingerPrint) match {
                  case Some(x) => lastShouldDispatched(fi.fingerPrint) = x
                  case _ => Util.noop()
                }
                managedInputs.remove(input.fingerPrint)
                input.fingerPrint = fi.fingerPrint
                input.fpBytesUsed = fi.fpBytes
                managedInputs(input.fingerPrint) = input
              }
            }
            case _ => Util.noop()
          }
        })

      val newKeySet = allFileInfo.map(info => info.fingerPrint)

      (managedInputs.keySet -- newKeySet).foreach(discarded => {
        managedInputs.remove(discarded).foreach(input => {
          input.stop
          removedInputs(input.fingerPrint) = TimeEnrolledInput(System.currentTimeMillis(), input)
          lastShouldDispatched.remove(input.fingerPrint)
          lastDispatched.remove(input.fingerPrint)
          inputsByName.remove(input.name)
        })
        workingSet -= discarded
        needPersist = true
      })

      allFileInfo.foreach(fileInfo => {
        val key = fileInfo.fingerPrint

        // Files unmodified longer than maxAgeInMilli are stopped and forgotten without parking.
        if (fileInfo.lastModified < System.currentTimeMillis() - config.maxAgeInMilli) {
          managedInputs.remove(key).foreach(p => {
            p.stop
            lastShouldDispatched.remove(p.fingerPrint)
            lastDispatched.remove(p.fingerPrint)
            inputsByName.remove(p.name)
            needPersist = true
          })

          workingSet -= key
        } else {
          managedInputs.get(key) match {
            case Some(input) => {
              // Same fingerprint under another name means the file was renamed; the stopped input
              // leaves workingSet so it is started again if selected.
              if (!fileInfo.name.equals(input.name)) {
                needPersist = true
                info("file %s rotated to %s".format(input.name, fileInfo.name))
                inputsByName.remove(input.name)
                input.name = fileInfo.name
                input.stop
                inputsByName(input.name) = input
                workingSet -= key
              }

              // Unread bytes make the file a candidate. Otherwise, if 6 minutes passed since data
              // was last seen and fdTimeout is 5 minutes, 360000 > 300000 and the input is
              // stopped.
              if (input.readPointer < fileInfo.size) {
                candidates += fileInfo
                lastShouldDispatched(input.fingerPrint) = System.currentTimeMillis
              } else {
                // No new changes.
                if (System.currentTimeMillis() - lastShouldDispatched.getOrElse(input.fingerPrint, 0L)
                  > fdTimeout.get) {
                  input.stop
                } else {
                  debug("Fd for %s will be kept around, the file changed during the past 5 min."
                    .format(fileInfo.name))
                }
              }
            }
            // Unknown fingerprint: reuse a parked input if one matches, else create one from
            // config.
            case None => {
              var input: ResumableLogFileInput = null
              needPersist = true
              removedInputs.remove(fileInfo.fingerPrint) match {
                case Some(enrolledInput) => {
                  info("same file detection of %s to %s"
                    .format(enrolledInput.input.name, fileInfo.name))
                  input = enrolledInput.input
                  input.name = fileInfo.name
                }
                case None => {
                  info("New file %s detected".format(fileInfo.name))
                  input = config.createInput(PersistedFileInfo(fileInfo))
                }
              }

              managedInputs(key) = input
              inputsByName(fileInfo.name) = managedInputs(key)
              candidates += fileInfo
              lastShouldDispatched(input.fingerPrint) = System.currentTimeMillis
              // A zero lastDispatched puts the new input first in the next fairness ordering.
              lastDispatched(fileInfo.fingerPrint) = 0L
            }
          }
        }
      })

      // Saving is requested only when inputs were added, removed or renamed.
      if (needPersist) {
        config.requestSave
      }

      val newWorkingSet = getNewWorkingSet(candidates.toList)
      debug("Now the working set is: %s".format(newWorkingSet.toString))

      (workingSet -- newWorkingSet).foreach(key => {
        managedInputs.get(key).foreach(_.suspend)
      })

      (newWorkingSet -- workingSet).foreach(key => {
        lastDispatched(key) = System.currentTimeMillis()
        // When not running, new members are still recorded in workingSet but left unstarted.
        if (running.get()) {
          managedInputs.get(key).foreach(in => {
            in.setBladePipeline(bladePipeline)
            debug("starting input for file " + in.name)
            in.start
          })
          threadPool.submit(managedInputs.get(key).get)
        }
      })

      workingSet.clear()
      workingSet ++= newWorkingSet

      // Parked inputs older than five scan intervals are discarded.
      val cutOff = System.currentTimeMillis() - config.scanInterval * 5
      removedInputs = removedInputs.filter(entry => entry._2.timeEnrolled > cutOff)
    }
  }

  def workingInputs = synchronized {
    workingSet.map(managedInputs.get(_).get)
  }

  /**
   * Newest-modified candidates win on most calls; on each fifth call the least-recently-dispatched
   * win, so busy files cannot starve others.
   */
  private def getNewWorkingSet(candidates: List[FileInfo]) = {
    try {
      fairRun += 1
      if (fairRun >= fairnessFactor) {
        fairRun = 0
        candidates.sortWith(
          (v1, v2) => lastDispatched(v1.fingerPrint) < lastDispatched(v2.fingerPrint))
          .slice(0, config.maxThreads).map(_.fingerPrint).toSet
      } else {
        candidates.sortWith((v1, v2) => v1.lastModified > v2.lastModified)
          .slice(0, config.maxThreads).map(_.fingerPrint).toSet
      }
    } catch {
      // lastDispatched(key) throws if a key is absent; the fallback keeps the first maxThreads
      // candidates in their given order.
      case e: Exception => warn(e, "unexpected error when sort by lastDispatched")
      candidates.slice(0, config.maxThreads).map(_.fingerPrint).toSet
    }
  }

  /**
   * Daemon threads named with the blade id as 16 hex digits plus a counter, so the workers do not
   * keep the JVM alive.
   */
  private class WildcardThreadFactory(bladeId: Long) extends ThreadFactory {
    private val threadNumber = new AtomicInteger(0)

    def newThread(r: Runnable): Thread = {
      val tn = threadNumber.incrementAndGet()
      val threadName = "WCBlade-%016X-%d".format(bladeId, tn)
      info("Creating new thread: '%s'", threadName)
      val thread = new Thread(r, threadName)
      thread.setDaemon(true)
      thread
    }
  }

}
