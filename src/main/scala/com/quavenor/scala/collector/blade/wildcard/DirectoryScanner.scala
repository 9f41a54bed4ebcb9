/*
 * Periodically expands a wildcard path expression into a set of files, drops archives and
 * blacklisted matches, fingerprints each remaining file by the MD5 of its first bytes, and pushes
 * the set into a pipeline. start schedules scanDirectory on one named thread. scanDirectory calls
 * getAllFilesInPath, which resolves the pattern segment by segment and hands a "**" segment to
 * findAllFilesUnder for a breadth-first walk. The scan loops check the shared running flag, so
 * stop makes a scan in progress return early with what it has gathered. The pipeline must be set
 * before start, and reconfig restarts the schedule when its settings change.
 */
package com.quavenor.scala.collector.blade.wildcard

import java.io.{File, FileInputStream}
import java.security.{DigestInputStream, MessageDigest}
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.Pipeline

object DirectoryScanner {
  /**
   * Upper bound on bytes hashed per file; shorter files are hashed whole, and the count actually
   * read ends up in FileInfo.fpBytes.
   */
  val FINGER_PRINT_SIZE = 512 // in bytes

  def apply(config: Map[String, Any]) = {
    new DirectoryScanner(config)
  }
}

class DirectoryScanner(config: Map[String, Any]) extends Logging {
  /**
   * Defaults are an empty pattern, no blacklist and 1000 ms; a config value of another type fails
   * the cast and throws at construction.
   */
  private var pathExp: String = config.get("pathExp").getOrElse("").asInstanceOf[String]
  private var blacklist: String = config.get("blacklist").getOrElse("").asInstanceOf[String]
  private var interval: Int = config.get("scanInterval").getOrElse(1000).asInstanceOf[Int]
  /**
   * Regex over the full path: "/logs/app.log.gz" is dropped while "/logs/app.log" stays; matching
   * is case-sensitive, so ".ZIP" is kept.
   */
  private val builtInBlackList = """.*[.](tar|gz|bz2|z|zip)$"""
  private val bladeId = config.get("bladeId").getOrElse(-1L).asInstanceOf[Long]
  private var pipeline: Pipeline[Set[FileInfo]] = null
  private var scannerExecutor: ScheduledExecutorService = null
  private val _running = new AtomicBoolean(false)
  private val _scanning = new AtomicBoolean(false)

  private val _pathSeparatorChar = File.separatorChar
  /**
   * Count from the previous scan; starting at -1 makes the first scan always log, later scans log
   * only when the count changes.
   */
  private var totalFile = -1
  /**
   * Counts scans whose result the pipeline accepted; a scan that throws is not counted.
   */
  private val _scanNumber = new AtomicInteger(0)

  def scanNumber = _scanNumber.get()

  object ScannerThreadFactory {
    def getThreadFactory(bladeId: Long) = new ThreadFactory {
      override def newThread(r: Runnable): Thread = new Thread(r, "Blade%s-Scanner".format(bladeId))
    }
  }

  def start = {
    // compareAndSet lets only the first of concurrent start calls create the executor.
    if (_running.compareAndSet(false, true)) {
      info("Starting directory scanner.....")

      scannerExecutor = Executors.newSingleThreadScheduledExecutor(ScannerThreadFactory.getThreadFactory(bladeId))
      // Fixed delay counts the interval from the end of one scan to the start of the next, so
      // scans never overlap; the first runs at once.
      scannerExecutor.scheduleWithFixedDelay(
        new Runnable {
          override def run(){
            try {
              // Passing the scanned file set to next stage:
              if (pipeline != null) {
                // scanDirectory is evaluated only when a pipeline is set, so without one the
                // schedule ticks without scanning.
                pipeline << scanDirectory
                _scanNumber.incrementAndGet()
              }
            }
            catch {
              // Catching everything keeps the schedule alive, since a task that throws out of run
              // stops later executions of a ScheduledExecutorService.
              case e: Throwable => {
                warn(e, "Unexpected exception in scanner or downstream pipeline")
                e.printStackTrace()
              }
            }
          }
        },
        0, interval, TimeUnit.MILLISECONDS)
    }
  }

  def stop {
    if (_running.compareAndSet(true, false)) {
      info("Stopping directory scanner....")
      scannerExecutor.shutdown
      // A scan in progress ends early once running is false; it is let finish before a restart.
      scannerExecutor.awaitTermination(10, TimeUnit.SECONDS)
      // Reset here too, because a scan that threw, or was still running when the wait ended,
      // leaves the flag set.
      _scanning.set(false)
    }
  }

  def reconfig(config: Map[String, Any]) = {
    val newPathExp = config.get("pathExp").getOrElse("").asInstanceOf[String]
    val newBlacklist = config.get("blacklist").getOrElse("").asInstanceOf[String]
    val newInterval = config.get("scanInterval").getOrElse(1000).asInstanceOf[Int]
    // Any change to pattern, blacklist or interval restarts; start is called whatever the prior
    // state, so a changed config also starts a stopped scanner.
    if (!(pathExp.equals(newPathExp) && blacklist.equals(newBlacklist) && interval == newInterval)) {
      stop

      pathExp = newPathExp
      blacklist = newBlacklist
      interval = newInterval

      start
    }
  }

  def running = _running.get()

  def scanning = _scanning.get()

  def setPipeLine(msgPipeLine: Pipeline[Set[FileInfo]]) {
    if (running) {
      throw new IllegalStateException("Cannot change pipeline after scanner is started")
    }

    pipeline = msgPipeLine
  }

  def scanDirectory: Set[FileInfo] = {
    debug("Start to scan the directories....")

    _scanning.set(true)
    val allFiles = scala.collection.mutable.Set[FileInfo]()

    val candidates = scala.collection.mutable.Set[String]()
    val includes = getAllFilesInPath(pathExp)
    candidates ++= includes.filter(!_.matches(builtInBlackList))

    // Each comma-separated entry is itself a wildcard expression, expanded the same way and
    // subtracted; blank entries, as in "a,,b", are skipped.
    blacklist.split(',').foreach(bl => if (!bl.isEmpty && !candidates.isEmpty && running) candidates --= getAllFilesInPath(bl.trim))

    for (fileName <- candidates if running) {
      try {
        val file = new File(fileName)
        val fpRec = calculateFingerPrint(file)
        // FileInfo compares by fingerprint only, so two files with identical first 512 bytes leave
        // one entry in the set.
        allFiles += new FileInfo(fpRec._1, fileName, file.length(), file.lastModified(), fpRec._2)
      }
      catch {
        // A file that vanished or cannot be opened is skipped and logged only at debug.
        case e: Throwable => debug(e, "error while getting info for: " + fileName)
      }
    }

    if (totalFile != allFiles.size) {
      totalFile = allFiles.size
      info("Finished directory scanning. Found %s applicable files.", totalFile)
    }
    _scanning.set(false)

    allFiles.toSet
  }

  def getAllFilesInPath(pathExp: String): Set[String] = {

    var currentIndex = 0
    var dirs = Set("")

    while (currentIndex != -1 && running) {

      var pathSegment: String = null
      var nextIndex = 0

      val starIndex = pathExp.indexOf('*', currentIndex)
      if (starIndex == -1) {
        nextIndex = -1
      }
      else {

        // The last separator before the star splits a literal prefix from the wildcard segment; if
        // it is not past currentIndex there is no new prefix to append.
        val noWCIndex = pathExp.lastIndexOf(_pathSeparatorChar, starIndex)

        if (noWCIndex > currentIndex) {
          val noWCPath = pathExp.substring(currentIndex, noWCIndex + 1)
          dirs = dirs.map(p => if (p.endsWith(_pathSeparatorChar.toString)) p + noWCPath
          else if (p.isEmpty) noWCPath
          else p + _pathSeparatorChar + noWCPath
          ).filter(p => new File(p).exists())

          if (dirs.isEmpty) {
            return dirs
          }

        }

        currentIndex = noWCIndex + 1
        nextIndex = pathExp.indexOf(_pathSeparatorChar, starIndex)
      }

      if (nextIndex != -1) {
        pathSegment = pathExp.substring(currentIndex, nextIndex)
        currentIndex = nextIndex + 1
      }
      else {
        pathSegment = pathExp.substring(currentIndex)
        currentIndex = -1
      }

      if (pathSegment.contains('*')) {

        if (pathSegment.endsWith("**")) {
          var restPattern: String = null
          if (currentIndex != -1) {
            // Dots are escaped before stars become ".*", so the inserted ".*" is not escaped
            // again.
            restPattern = pathExp.substring(currentIndex).replaceAll("""[.]""", """[.]""").replaceAll("""[*]""", """.*""")
          }
          val resultSet: scala.collection.mutable.Set[String] = scala.collection.mutable.Set()
          for (dir <- dirs) {
            var children: Set[String] = findAllFilesUnder(dir)
            if (restPattern != null) {
              //to match files directly under the folder, do not need to have separator
              if (!pathExp.substring(currentIndex).contains(_pathSeparatorChar)) {
                children = children.filter(p=>p.substring(p.lastIndexOf(_pathSeparatorChar) + 1).matches(restPattern))
              }
              else {
                children = children.filter(_.substring(dir.length()).matches(restPattern))
              }
            }
            resultSet ++= children
          }
          return resultSet.toSet
        }
        else {
          val middleSet = scala.collection.mutable.Set[String]()
          for (dir <- dirs) {
            val cPath = new File(dir).getCanonicalPath
            // dirLen skips the directory and one separator, so only the child name is matched
            // against the segment.
            val dirLen = if (cPath.endsWith(_pathSeparatorChar.toString)) cPath.length else (cPath.length+1)
            // The last segment selects files, earlier ones directories; an unreadable directory
            // lists nothing.
            val subs = Option(new File(dir).listFiles).getOrElse(Array[File]()).filter(f => if (currentIndex == -1) f.isFile else f.isDirectory).map(_.getCanonicalPath)
              .filter(_.substring(dirLen).matches(pathSegment.replaceAll("""[.]""", """[.]""").replaceAll("""[*]""", """.*""")))
            middleSet ++= subs.toSet
          }
          dirs = middleSet.toSet
        }
      }
      else {
        dirs = dirs.map(
          p => if (p.endsWith(_pathSeparatorChar.toString)) p + pathSegment
          else if (p.isEmpty) pathSegment
          else p + _pathSeparatorChar + pathSegment
        ).filter(p => new File(p).exists())
      }
      if (dirs.isEmpty) {
        return dirs
      }
    }
    dirs
  }

  /**
   * Collects canonical paths of regular files breadth-first; a root that is not a directory gives
   * an empty set, and the walk stops early when running turns false.
   */
  def findAllFilesUnder(rootStr: String): Set[String] = {

    val allFiles = scala.collection.mutable.Set[String]()
    val root = new File(rootStr)
    if (root.isDirectory) {
      val queue = scala.collection.mutable.Queue[File](); queue += root
      while (!queue.isEmpty && running) {
        val workDir = queue.dequeue()
        // An unreadable directory lists nothing.
        val all = Option(workDir.listFiles).getOrElse(Array[File]())
        allFiles ++= all.filter(_.isFile).map(_.getCanonicalPath)
        queue ++= all.filter(_.isDirectory)
      }
    }

    allFiles.toSet
  }

  /**
   * Reads a byte at a time through the digest stream until end of file or 512 bytes, so only bytes
   * read are hashed: a 100-byte file gives the MD5 of all of it with count 100. Opening an
   * unreadable file throws to the caller.
   */
  def calculateFingerPrint(file: File): (String, Int) = {
    val md5 = MessageDigest.getInstance("MD5")
    val in = new DigestInputStream(new FileInputStream(file), md5)
    var i = 0
    var pos = 0

    try {
      while (i != -1 && pos < DirectoryScanner.FINGER_PRINT_SIZE) {
        i = in.read
        if (i != -1) {
          pos += 1
        }
      }

      (new String(org.apache.commons.codec.binary.Hex.encodeHex(md5.digest)), pos)
    }
    finally {
      if (in != null) try {
        in.close
      }
      catch {
        case _: Throwable => // do nothing
      }
    }
  }
}

/**
 * Equality and hash use only fingerprint, so name, size and timestamps do not affect set
 * membership.
 */
class FileInfo(val fingerPrint: String, val name: String, val size: Long, val lastModified: Long, val fpBytes: Int) {
  override def toString: String = "name=%s fingePrint=%s size=%s lastModified=%s fpBytes=%s".format(name, fingerPrint, size, lastModified, fpBytes)
  override def hashCode(): Int = fingerPrint.hashCode

  override def equals(obj: scala.Any): Boolean = {
    if (!obj.isInstanceOf[FileInfo]) {
      return false
    }

    obj.asInstanceOf[FileInfo].fingerPrint.equals(fingerPrint)
  }
}
