package com.quavenor.scala.collector.blade

import java.lang.management.{MemoryType, ManagementFactory}
import java.util.concurrent.{ThreadFactory, Semaphore}
import JsonNode2Option.jsonNodeString2OptionString

import com.quavenor.scala.collector.SSHTailInput
import com.quavenor.scala.collector.input.Input
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.scala.log.Logging
import org.codehaus.jackson.JsonNode
import java.util.concurrent.atomic.AtomicReference
import scala.collection.JavaConversions._
import com.quavenor.util.Util

/**
 * The SSHTAIL Blade, it will tail a remote file and send it to sumo
 * it has the following parameter:
 * userName : the user to login
 * hostName : the hostname of remote machine
 * fileName : the file to tail
 * password: the password of that user, if use password as authentication
 * keyPath : the ssh rsa key path, if use key file as authentication
 * port : the ssh port of remote machine
 * authMethod: the authentication method used , either "password" or "key"
 */
class SshTailFileBlade(val bladeManager: BladeManager) extends Blade(bladeManager,
  new OneThreadPerInputHandler) {

  import SSHAuthMethod._
  
  private var userName: String = null
  private var fileName: String = null
  private var password: Option[String] = None
  private var keyPath: Option[String] = None
  private var keyPassword: Option[String] = None
  private var port: Int = 22
  // Default the authentication to "password" to support old configuration
  private var authMethod: SSHAuthMethod.Value = PASSWORD
  /**
   * only re-assign inputs at first time parse, after that, handle the input locally
   */
  private var firstParse = true
  def localParse(configuration: JsonNode): Iterable[Input[_]] = {
    userName = configuration.get("userName").getTextValue
    fileName = configuration.get("fileName").getTextValue
    keyPath = configuration.get("keyPath")
    port = configuration.get("port").getIntValue   
    val fileNode = configuration.get("files")
    // Handle Migration
    if (fileNode == null) {
      /**
       *  The previous version of SSH will not have "files" attribute
       *  to be compatible we will create an ssh input like before but
       *  will not create newly added fileds like "authMethod"
       */
      authMethod = KEY
      // Legacy configuration holds one host, so exactly one input is built.
      val input = new SSHTailInput(this, configuration.get("userName").getTextValue,
        configuration.get("hostName").getTextValue,
        configuration.get("fileName").getTextValue,
        password, configuration.get("keyPath"), keyPassword, authMethod,
        configuration.get("port").getIntValue, SSHBlade.permits)
      input.throttlePerMsgNum = SSHBlade.throttlePerMsgNum
      // Turn off credential support to keep the same behavior as before
      input.noCredential = true
      Seq(input)
    } else {
      /**
       * for new version of SSHTAIL configuration, local parse need to restored each
       * input( specified as "hostName") 's last stored position(as "linesRead") and other info
       */
      authMethod = SSHAuthMethod.withName(configuration.get("authMethod").getTextValue)
      // One input per element of "files", each resuming from its saved state.
      fileNode.getElements.map { n =>
        /**
         * for local parse, all the attributes in configuration are the same
         * except "hostName", "linesRead", and "inode"
         */
        val input = new SSHTailInput(this, userName, n.get("hostName").getTextValue,
          fileName, password, keyPath,  keyPassword, authMethod, port, SSHBlade.permits)
        input.isInTraining = n.get("isInTraining").getBooleanValue
        input.trainedPrefix = n.get("trainedPrefix").getTextValue
        // A stored entry without linesRead resumes from position 0.
        val storedPosition  = if(n.get("linesRead") == null) "0" else n.get("linesRead").getLongValue.toString
        input.restoreLastStoredPosition(storedPosition)
        input.inode = n.get("inode").getLongValue
        input.noCredential = true
        input.throttlePerMsgNum = SSHBlade.throttlePerMsgNum
        input
      }.toIterable    
    }
  }

  def parse(configuration: Map[String, Any]): Iterable[SSHTailInput] = {
    // Check if there's any changes that need to cause all existing inputs to restart
    var needReset: Boolean = false
    if (!configuration("userName").asInstanceOf[String].equals(userName)) {
      needReset = true
      userName = configuration("userName").asInstanceOf[String]
    }
    if (!configuration("fileName").asInstanceOf[String].equals(fileName)) {
      needReset = true
      fileName = configuration("fileName").asInstanceOf[String]
    }
    // An empty string counts as absent, so blanking a field that was never set does not trigger a
    // restart.
    if (get("password", configuration) != password) {
      needReset = true
      password = get("password", configuration)
    }
    if (get("keyPath", configuration) != keyPath) {
      needReset = true
      keyPath = get("keyPath", configuration)      
    }
    if (get("keyPassword", configuration) != keyPassword) {
      needReset = true
      keyPassword = get("keyPassword", configuration)
    }
    if (configuration("authMethod").asInstanceOf[String] != authMethod.toString) {
      needReset = true
      authMethod = SSHAuthMethod.withName(configuration("authMethod").asInstanceOf[String])
    }
    // A missing port means 22. The value must be a numeric String, or the cast or toInt throws.
    if (port != configuration.getOrElse("port", "22").asInstanceOf[String].toInt){
      needReset = true
      port = configuration.getOrElse("port", "22").asInstanceOf[String].toInt
    }
    // Existing inputs are keyed by host before the handler is emptied below, so their state can
    // still be carried over after a reset.
    val existingInputs = collection.mutable.Map[String, SSHTailInput]()
    inputsHandler.inputs.foreach { n =>
      existingInputs(n.host) = n.asInstanceOf[SSHTailInput]
    }
    
    // The first parse always restarts, so the inputs built by localParse are replaced. Later
    // parses restart only when a setting shared by all hosts changed.
    if (firstParse || needReset) {
      // All existing inputs need to be restarted
      inputsHandler.handleInputs(Set.empty[Input[_]], false)
      firstParse = false
    } 
    // Hosts are a comma-separated list, and surrounding spaces are trimmed.
    configuration("hostName").asInstanceOf[String].split(",").map { hostName =>
      val hn = hostName.trim()
      // Create new or updated inputs
      val input = new SSHTailInput(this, userName, hn, fileName, password,
        keyPath, keyPassword, authMethod, port, SSHBlade.permits)
      input.throttlePerMsgNum = SSHBlade.throttlePerMsgNum
      // If there's existing inputs, restore the previous states
      existingInputs.get(hn) match {
        case Some(oldIn) =>
          input.isInTraining = oldIn.isInTraining
          input.trainedPrefix = oldIn.trainedPrefix
          input.restoreLastStoredPosition(oldIn.linesRead.toString)
          input.inode = oldIn.inode
        case None =>
          Util.noop
      }
      input
    }.toIterable
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    val configs = inputs.map { i =>
      Map("hostName" -> i.asInstanceOf[SSHTailInput].hostname,
        "inode" -> i.asInstanceOf[SSHTailInput].inode,
        "linesRead" -> i.currentPosition.toLong,
        "isInTraining" -> i.asInstanceOf[SSHTailInput].isInTraining,
        "trainedPrefix" -> i.asInstanceOf[SSHTailInput].trainedPrefix
      )
    }
    // localParse reads "files" back. Password and keyPassword are not written, so after a reload
    // they stay None until parse supplies them.
    bladeObject.put("files", configs)
    bladeObject.put("userName", userName)
    bladeObject.put("fileName", fileName)
    bladeObject.put("port", port)
    bladeObject.put("authMethod", authMethod.toString)
    keyPath.foreach(bladeObject.put("keyPath", _))   
    //TODO: save password with some encryption
    //TODO: save keyStoredPath
    bladeObject
  }
  /**
   * Maps "" to None and any other value to its toString.
   */
  private def get(name: String, map: Map[String, Any]): Option[String] = {
    map.get(name) match {
      case Some(o) =>
        if (o == "")
          None
        else
          Some(o.toString)
      case None => None
    }
  }
}

object SSHAuthMethod extends Enumeration {
  val PASSWORD = Value("password")
  val KEY = Value("key")
}

object SSHBlade extends ModuleConfiguration with Logging {
  /**
   * This is how we calculate the total permits by default:
   * First, we read the maximum size of all heap memory pools, this can be changed anytime but as a beginning
   * benchmark it's acceptable
   * Second, we set the ratio as roughly every 110MB of heap generating 2 permits but minimum as 1. This is because we
   * want to limit on small machines the number of permit is at lease one but doesn't need to be strict.
   * It can also be overridden by configuration. We also adjust the max buffer depending on the permits so the max buffer
   * are also adjusted to use the heap accordingly.
   */
  val TOTAL_HEAP_MEM = ManagementFactory.getMemoryPoolMXBeans.filter(_.getType == MemoryType.HEAP).map(_.getUsage.getMax).reduceLeft(_ + _)
  /**
   * Heap is counted in steps of about 110 MB, never below 1. A 1 GiB heap (1073741824 bytes) gives
   * 1073741824 / 110341000 = 9, so the default permit count is 18.
   */
  val heapSteps = math.max((TOTAL_HEAP_MEM / 110341000L).toInt, 1)
  private val totalPermits = config.getInt("ssh.permits", 2 * heapSteps)
  info("Total permits allocated for ssh is: %d".format(totalPermits))
  // Control the total buffer use by tail input, default to be 4 MB * heapSteps
  private val maxTotalBuffer = config.getInt("ssh.totalMaxBuffersize", 4 * 1024 * 1024 * heapSteps)

  private val _scheduler = new AtomicReference[java.util.concurrent.ScheduledExecutorService](null)

  /**
   * One semaphore shared by every SSH tail input built in this JVM, so the permit total caps them
   * all together.
   */
  val permits = new Semaphore(SSHBlade.totalPermits)

  /**
   * With the defaults this is 4 MiB * heapSteps / (2 * heapSteps) = 2 MiB per permit.
   */
  val maxBufferSize = config.getInt("ssh.maxBufferSize", maxTotalBuffer/ totalPermits)

  /**
   * Integer division. With the default permit count (2 * heapSteps) this is always 60, whatever the
   * heap size.
   */
  val throttlePerMsgNum = 120 * heapSteps / totalPermits

  /**
   * Clearing the reference lets a later scheduler call create a fresh executor.
   */
  def shutdown = {
    val service = _scheduler.get()
    if (service != null) {
      service.shutdown()
      _scheduler.set(null)
    }
  }

  /**
   * Only the first caller's executor is installed, and every caller gets back the installed one.
   * The daemon thread does not keep the JVM alive.
   */
  def scheduler = {
    _scheduler.compareAndSet(null, java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
      new ThreadFactory {
        def newThread(r: Runnable) = {
          val thread = new Thread(r, "SSHFileCheckingThread")
          thread.setDaemon(true)
          thread
        }
      }
    ))
    _scheduler.get()
  }
}
