/*
 * Registers a collector with a remote registry service over REST, checks that its credentials are
 * still accepted, and unregisters it, storing results in two credential stores keyed by alias.
 * Collector credentials (id and key) go to store and pending activation keys go to prcStore. There
 * are two ways to get credentials. register sends an email and password, and registerCommandline
 * can prompt for the password and drive it. registerWithoutCredentials instead obtains an
 * activation key, prints it, and polls until the collector is activated. The activation key is
 * written to installer_text.txt, and that file is deleted again once registration or
 * unregistration succeeds.
 */
package com.quavenor.scala.collector.auth

import com.sun.jersey.api.client.{ClientResponse, ClientHandlerException}
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.Util
import com.quavenor.scala.collector.rest.{UnacceptableResponseException, RestClient, RestClientResponse}
import com.quavenor.scala.collector.state.HeartbeatManager
import com.quavenor.scala.collector.LocalStateManager
import java.io.File
import java.net.ConnectException
import jline.ConsoleReader
import org.apache.commons.io.FileUtils
import com.quavenor.util.scala.log.Logging

/**
 * Thrown by checkPreRegistrationStatus when the service answers GONE; waitForRegistration catches
 * it to discard the stale key and request a new one.
 */
case class InvalidPreRegistrationCredentialsException(message: String) extends Exception(message)

/**
 * Thrown out of createBlades on a 401 answer; createBlades does not catch it, so it reaches the
 * caller.
 */
case class RegistrationFailedException(message: String) extends Exception(message)

/**
 * The recoverable flag decides whether registerCommandline tries again; it defaults to false, so a
 * result built without it ends the retry loop.
 */
case class RegistrationResult(success: Boolean, message: String, recoverable: Boolean = false)

object CollectorRegistrationManager {
  private val ALPHABET: String = "0123456789ABCDEFGHIJKLMNOPQRSRTUVWXYZ"
  private val RANDOM: java.security.SecureRandom = new java.security.SecureRandom()

  /**
   * Sent as the jvmid parameter on every credential check; 0.to(20) yields 21 positions, so the id
   * is 21 characters drawn with SecureRandom, fixed once per JVM.
   */
  val JVM_ID = 0.to(20).map(_ => ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length))).mkString

  /**
   * A relative File, so it resolves against the process working directory; printCode writes it and
   * the registration paths delete it.
   */
  private val INSTALLER_TEXT_FILE = new File("installer_text.txt")
}

class CollectorRegistrationManager(restUrl: String,
                                   store: CollectorCredentialStore[CollectorCredentials],
                                   prcStore: CollectorCredentialStore[PreRegistrationCredentials],
                                   localStateManager: LocalStateManager) extends Logging with RestClient
                                                                                             with ModuleConfiguration {

  import CollectorRegistrationManager._
  import RegistrationStatus._

  /**
   * Poll intervals for waitForRegistration in milliseconds: 15 seconds at first, 60 seconds after
   * fifteen minutes, and 5 minutes after one hour.
   */
  private val INITIAL_POLL_SLEEP_TIME: Int = 15 * 1000
  private val SECOND_POLL_SLEEP_TIME: Int = 60 * 1000
  private val THIRD_POLL_SLEEP_TIME: Int = 5 * 60 * 1000

  def credentials(alias: String) = store.load(alias)

  /**
   * Returns NONE when no credentials are stored; otherwise returns the status the service reports
   * for them.
   */
  def checkRegistration(alias: String): RegistrationStatus.Value = {
    threadLocalPrefix(alias)

    store.load(alias) match {
      case Some(creds) => {
        // Check if credentials are accepted.
        var keepChecking: Boolean = true
        var status: RegistrationStatus.Value = NONE   // Default

        // Retries every 10 seconds for as long as the service keeps answering with a status
        // outside the accepted list, so this call can block indefinitely; an IllegalStateException
        // from a CONFLICT answer is not caught and ends the call.
        while (keepChecking) {
          try {
            status = credentialsAreAccepted(creds)
            keepChecking = false

            // A rejected key wipes both the stored credentials and local state so that the next
            // startup registers afresh; INVALID_KEY is still returned to the caller.
            if (status == INVALID_KEY) {
              store.delete(alias)
              localStateManager.clear("Credentials no longer accepted by service")
              warn("Credentials no longer accepted by the service. Re-registering.")
            }
          }
          catch {
            case e: UnacceptableResponseException => {
              warn("Server answered with %d while checking if credentials are valid, retrying in 10 seconds",
                e.result.status.getStatusCode)
              Util.sleepQuietly(10 * 1000)
            }
          }
        }

        status
      }

      case None => NONE
    }
  }

  /**
   * Attempt to unregister with the service. This method depends on valid credentials having been presented during configuration.
   */
  def unregister(alias: String): Boolean = {
    threadLocalPrefix(alias)
    store.load(alias) match {
      case Some(creds) => {
        info("Unregistering from service.")

        try {
          // The handler's return is a non-local return from unregister, so true comes back only
          // when the body is exactly "true"; any other OK body falls through to false.
          makeRequest[Unit]("unregister", null, List(ClientResponse.Status.OK),
                            "id" -> creds.id, "key" -> creds.key) {
                                  (response: RestClientResponse) => {
                                    if (response.contents == "true") {
                                      // Failing to delete the installer file only logs a warning,
                                      // and the unregistration still completes.
                                      if (!INSTALLER_TEXT_FILE.delete())
                                        warn("Could not delete installer file '%s'".format(INSTALLER_TEXT_FILE))

                                      store.delete(alias)
                                      localStateManager.clear("Unregistering the collector")
                                      return true
                                    }
                                  }}
        }
        catch {
          case e: UnacceptableResponseException => {
            warn("Unable to unregister %d (%s)", e.result.status.getStatusCode, e.result.contents)
          }
        }

        false
      }

      case None => {
        warn("Could not unregister. No credentials found.")
        false
      }
    }
  }

  /**
   * Register with sumo service, prompt for password via command line.
   */
  def registerCommandline(alias: String, email: String, pass: String, name: String): Boolean = {
    threadLocalPrefix(alias)
    info("Command line registration using email %s", email)

    var password: String = pass
    var registered = false
    // Fixed once: with a supplied password the prompt never appears, and each recoverable retry
    // reuses that same password.
    val showPrompt = password == null || password.length < 1
    var keepGoing = true

    while (keepGoing) {
      // Prompt.
      if (showPrompt) {
        println("\n\n-------------------------------------------------------------------------------------------------------------------------------")
        printf("Collector has not been registered with the service. Please enter password for %s below (CTRL-C to exit)%n", email)
        printf("  Password:")
        password = new ConsoleReader().readLine('\0')
        println
      }

      // Reset on each pass so that only a recoverable failure keeps the loop alive; an empty
      // password typed at the prompt skips registration and ends the loop with false.
      keepGoing = false

      // Don't register again if already done so in previous attempt.
      val passwordProvided = (password != null) && (password.length > 0)
      // The registered check stops a second register call if the loop runs again after a success.
      if (!registered && passwordProvided) {
        printf("  * Contacting service to register collector...")
        val regResult: RegistrationResult = register(alias, email, password, name)
        println("done.")
        registered = regResult.success

        if (registered) {
          printf("  * Result: %s%n", regResult.message)
        }
        else {
          printf("  * Error: %s (recoverable: %b)%n", regResult.message, regResult.recoverable)
          // For example, a 500 answer yields recoverable true, so the loop sleeps 5 seconds and
          // prompts again, while a 401 yields false and returns false at once.
          keepGoing = regResult.recoverable
        }
      }

      keepGoing = !registered && keepGoing
      if (keepGoing) {
        // Retry in 5 seconds.
        Util.sleep(5 * 1000)
      }
    }

    registered
  }

  /**
   * Register with sumo service.
   */
  def register(alias: String, email: String, password: String, name: String): RegistrationResult = {
    threadLocalPrefix(alias)
    info("Registering with service using email %s", email)
    try {
      // Each accepted status is turned into a RegistrationResult by the handler through a
      // non-local return; CONFLICT relies on the default recoverable of false.
      makeRequest[RegistrationResult]("register", null,
                                      List(ClientResponse.Status.OK,
                                           ClientResponse.Status.UNAUTHORIZED,
                                           ClientResponse.Status.INTERNAL_SERVER_ERROR,
                                           ClientResponse.Status.CONFLICT,
                                           ClientResponse.Status.FORBIDDEN),
                                      "email" -> email, "password" -> password,
                                      "collectorName" -> name) {
            (response: RestClientResponse) => {
              response.status match {
                case ClientResponse.Status.OK => {
                  // An OK body has the form id:key; the credentials are stored before the
                  // installer file is cleaned up, so a failed deletion does not lose them.
                  val creds: CollectorCredentials = parseCollectorCredentials(alias, response.contents)
                  store.store(creds)

                  // Clean up installation file, if it still exists.
                  if (INSTALLER_TEXT_FILE.exists && !INSTALLER_TEXT_FILE.delete()) {
                        warn("Could not delete installer file '%s'".format(INSTALLER_TEXT_FILE))
                  }

                  return new RegistrationResult(true, "Registered successfully.")
                }
                case ClientResponse.Status.UNAUTHORIZED => {
                  return new RegistrationResult(false, "Login failed.", false)
                }
                case ClientResponse.Status.CONFLICT => {
                  return new RegistrationResult(false, "Collector with this name already exists.")
                }
                case ClientResponse.Status.FORBIDDEN => {
                  return new RegistrationResult(false, "account deactivated", false)
                }
                // Only INTERNAL_SERVER_ERROR reaches here, because the other accepted statuses
                // have their own cases; it is the one service answer marked recoverable.
                case _ => {
                  return new RegistrationResult(false, "Service error.", true)
                }
              }
            }}
    }
    catch {
      // Transport and unexpected-status failures are all marked recoverable, so
      // registerCommandline keeps retrying through network outages.
      case e: UnacceptableResponseException => {
        new RegistrationResult(false, "Registration failed. Server error %d (%s)".format(e.result.status.getStatusCode,
                                                                                         e.result.contents), true)
      }
      case e: ClientHandlerException => {
        // An exception without a cause stands for itself.
        val cause = if (e.getCause == null) e else e.getCause
        cause match {
          case _: ConnectException => {
            new RegistrationResult(false, "Unable to connect to %s".format(restUrl), true)
          }
          case t: Throwable => {
            error(t)
            new RegistrationResult(false, "Could not connect (%s)".format(t.getMessage), true)
          }
        }
      }
    }
  }

  /**
   * Use this method to perform registration from inside a running collector. Saves credentials once the
   * collector has been registered.
   */
  def registerWithoutCredentials(alias: String) {
    threadLocalPrefix(alias)

    prcStore.load(alias) match {
      case Some(preReg) => waitForRegistration(alias, preReg)
      case None => {
        info("Requesting new activation key.")
        waitForRegistration(alias, refreshRegistration(alias))
      }
    }
  }

  /**
   * Posts the JSON descriptor as the request body; it returns true only for an OK body of "true",
   * and false when there are no credentials or the status is unexpected.
   */
  def createBlades(alias: String, jsonDescriptor: String): Boolean = {
    threadLocalPrefix(alias)
    store.load(alias) match {
      case Some(creds) => {
        info("Creating blades.")

        try {
          makeRequest[Boolean]("create-file-blades", jsonDescriptor,
            List(ClientResponse.Status.OK,
                 ClientResponse.Status.UNAUTHORIZED),
            "id" -> creds.id, "key" -> creds.key) {
            (response: RestClientResponse) => {
              response.status match {
                case ClientResponse.Status.OK => return response.contents == "true"
                case ClientResponse.Status.UNAUTHORIZED => throw new RegistrationFailedException("unauthorized")
              }
          }}
        }
        catch {
          case e: UnacceptableResponseException => {
            warn("Unable to create blades %d (%s)", e.result.status.getStatusCode, e.result.contents)
            false
          }
        }
      }
      case None => {
        warn("Could not create blades. No credentials found.")
        false
      }
    }
  }

  // Keep polling until the service is available.
  def ping(onOnline: => Unit, onOffline: => Unit, alias: String, sleepTime: Long, checkCredentials: Boolean) {
    var done = false

    /**
     * If credentials are checked and found, runs onOffline and stops pinging. Otherwise sleeps for the
     * specified amount of time before the next attempt.
     */
    def sleepAndRetry() {
      // With stored credentials the collector can start offline, so onOffline runs and the loop
      // ends; without them the loop sleeps, because no later step could work without the service.
      if (checkCredentials) {
        credentials(alias) match {
          case Some(creds) => {
            onOffline
            done = true
          }
          case None => Util.sleepQuietly(sleepTime)
        }
      } else {
        Util.sleepQuietly(sleepTime)
      }
    }

    while (!done) {
      try {
        makeRequest[Unit]("ping", null, List(ClientResponse.Status.OK)) {
          (response: RestClientResponse) => {
            if (response.contents == "pong") {
              onOnline
              done = true
            }
          }}
      }
      catch {
        case u: UnacceptableResponseException => {
          // The log shows sleepTime in whole seconds, for example 30000 ms is shown as 30.
          warn(u, "Invalid response from server %d, retrying in %d seconds", u.result.status.getStatusCode, sleepTime / 1000)
          sleepAndRetry()
        }
        case ce: ClientHandlerException => {
          warn(ce, "Service not available, retrying in %d seconds", sleepTime / 1000)
          sleepAndRetry()
        }
        case e: Exception => {
          warn(e, "Unexpected when pinging sumo service, retrying in %d seconds", sleepTime / 1000)
          sleepAndRetry()
        }
      }
    }
  }

  /**
   * Makes a single attempt with no retry; any failure, including unexpected exceptions, runs
   * onOffline exactly once.
   */
  def pingOnceInitialized(heartbeatManager: HeartbeatManager, onOnline: => Unit, onOffline: => Unit) {
    try {
      makeRequest[Unit]("ping", null, List(ClientResponse.Status.OK)) {
        (response: RestClientResponse) => {
          if (response.contents == "pong") {
            onOnline
          }
        }}
    } catch {
      case u: UnacceptableResponseException => {
        warn(u, "Invalid response from server %d", u.result.status.getStatusCode)
        onOffline
      }
      case ce: ClientHandlerException => {
        warn(ce, "Service not available")
        onOffline
      }
      case e: Exception => {
        warn(e, "Unexpected exception when pinging sumo service")
        onOffline
      }
    }
  }

  /**
   * Maps the check response to a status: 401 gives INVALID_KEY and 404 gives NONE; 409 throws
   * because another session holds these credentials.
   */
  private def credentialsAreAccepted(creds: CollectorCredentials): RegistrationStatus.Value = {
    info("Checking whether current credentials are still accepted by service.")

    makeRequest("check", null,
                List(ClientResponse.Status.OK, ClientResponse.Status.CONFLICT,
                     ClientResponse.Status.UNAUTHORIZED, ClientResponse.Status.NOT_FOUND),
                "id" -> creds.id, "key" -> creds.key, "jvmid" -> JVM_ID) {
      (result: RestClientResponse) => {
        result.status match {
          // withName matches the body against the names given in RegistrationStatus, for example
          // "deactivated" gives DEACTIVATED; a body that matches no name throws
          // NoSuchElementException.
          case ClientResponse.Status.OK => return withName(result.contents)
          case ClientResponse.Status.CONFLICT =>
            throw new IllegalStateException("Another session for this collector is running. " + "Please shut down the other collector first.")
          case ClientResponse.Status.UNAUTHORIZED => {
            warn("Credentials no longer accepted by service, 401 returned")
            return INVALID_KEY
          }

          case ClientResponse.Status.NOT_FOUND => {
            warn("Collector not found....")
            return NONE
          }
        }
      }}

    // Reached only if makeRequest completes without the handler returning.
    NONE
  }

  def baseUrl = restUrl + "/registry"

  /**
   * The same format string serves both outputs, with %n appended only for the console copy.
   */
  private def printAndLog(text: String, xs: Any*) {
    printf(text+ "%n", xs: _*)
    info(text, xs: _*)
  }

  private def printCode(activationKey: String) {
    printAndLog("####################################################################################################")
    printAndLog("## PLEASE LOG IN TO YOUR ACCOUNT AND REGISTER THIS COLLECTOR USING THE ACTIVATION CODE BELOW!     ##")
    printAndLog("##   %s                                                                                       ##", activationKey)
    printAndLog("## This collector will continue to start up once it has been registered.                          ##")
    printAndLog("####################################################################################################")
    val infoFile = """You have successfully installed the Sumo Logic Collector on this computer!

To start using this collector, please log into the Sumo Logic Service and activate it by entering the following key:

%s
""".format(activationKey)
    // writeStringToFile replaces any earlier content, so the file always holds the latest key
    // shown.
    FileUtils.writeStringToFile(INSTALLER_TEXT_FILE, infoFile)
  }

  private val fifteenMin: Int = 15 * 60 * 1000
  /**
   * Four times fifteen minutes, that is 3,600,000 ms.
   */
  private val oneHour: Int = 4 * fifteenMin

  /**
   * Once we have a PreRegistrationCredentials instance we need to continuously poll the service until the
   * collector has been registered. The poll interval grows after fifteen minutes and again after one hour.
   */
  private def waitForRegistration(alias: String, originalPreReg: PreRegistrationCredentials) {
    var printed = false
    var registered = false
    var preReg = originalPreReg

    var sleepTime = INITIAL_POLL_SLEEP_TIME

    val startTime = System.currentTimeMillis()

    while (! registered) {
      try {
        // Each pass either stores the credentials and ends the loop, or sleeps for the current
        // interval; the key banner prints only on the first unactivated pass.
        checkPreRegistrationStatus(alias, preReg) match {
          case Some(creds) => {
            // The pending key is removed before the final credentials are stored, so a restart
            // after this point will not poll the used key again.
            prcStore.delete(preReg.alias)
            // Clean up installation file, if it still exists.
            INSTALLER_TEXT_FILE.delete()
            store.store(creds)
            registered = true
            info("##### Collector now registered. Proceeding with startup.")
          }

          case None => {
            if (!printed) {
              printCode(preReg.activationKey)
              printed = true
            }
            Util.sleep(sleepTime)
          }
        }

      }
      catch {
        // A stale key is replaced without sleeping, so the next pass polls the new key at once.
        case e: InvalidPreRegistrationCredentialsException => {
          warn("Found stale activation key %s, removing and requesting a new one.", preReg.activationKey)
          prcStore.delete(alias)
          INSTALLER_TEXT_FILE.delete()
          preReg = refreshRegistration(alias)
        }
        case e: ClientHandlerException => {
          e.getCause match {
            case _: ConnectException => {
              warn("Unable to connect to service. Retrying.")
              Util.sleep(sleepTime)
            }
            case t: Throwable => {
              warn(t)
              Util.sleep(sleepTime)
            }
          }
        }
        case e: Throwable => {
          warn(e)
          Util.sleep(sleepTime)
        }
      } finally {
        // Runs after every attempt, whatever its outcome, so the interval grows even during
        // outages; for example, 20 minutes after start the interval becomes 60 seconds, and after
        // 61 minutes it becomes 5 minutes.
        val now = System.currentTimeMillis()

        if(now - startTime > oneHour){
          sleepTime = THIRD_POLL_SLEEP_TIME
        } else if(now - startTime > fifteenMin) {
          sleepTime = SECOND_POLL_SLEEP_TIME
        }
      }
    }
  }

  /**
   * Determines whether registration has been completed. If it has, returns the appropriate collector credentials.
   */
  private def checkPreRegistrationStatus(alias: String, creds: PreRegistrationCredentials): Option[CollectorCredentials] = {
    info("Checking pre-registration with service.")

    makeRequest[Unit]("check-preregistration", null,
                      List(ClientResponse.Status.OK,
                           ClientResponse.Status.GONE,
                           ClientResponse.Status.NO_CONTENT),
                      "activation" -> creds.activationKey, "key" -> creds.key) {
                          (result: RestClientResponse) => {
                            // OK with an id:key body means activation is done; NO_CONTENT means it
                            // is still pending; GONE means the key is no longer valid.
                            result.status match {
                              case ClientResponse.Status.OK => {
                                val output : String = result.contents
                                // An OK body without a colon is treated as not yet registered and
                                // falls through to None.
                                if ((output != null) && output.contains(":")) {
                                  return Some(parseCollectorCredentials(alias, output))
                                }
                              }
                              case ClientResponse.Status.NO_CONTENT => return None
                              case ClientResponse.Status.GONE => {
                                throw new InvalidPreRegistrationCredentialsException(result.toString)
                              }
                            }
                          }}

    None
  }

  private def parseCollectorCredentials(alias: String, response: String): CollectorCredentials = {
    // For example "abc:xyz" gives "abc" and "xyz" as the two arguments after alias; a body with no
    // colon would throw ArrayIndexOutOfBoundsException on parts(1).
    val parts: Array[String] = response.split(":")
    new CollectorCredentials(alias, parts(0), parts(1))
  }

  /**
   * Returns null when the OK body lacks an id:key pair, such as an empty body.
   */
  private def requestPreRegistrationCredentials(alias: String): PreRegistrationCredentials = {
    info("Requesting new pre-registration from service.")

    makeRequest[Unit]("get-preregistration", null, List(ClientResponse.Status.OK)) {
      (result: RestClientResponse) => {
        val output : String = result.contents

        if ((output != null) && output.contains(":")) {
          val parts: Array[String] = output.split(":")
          return new PreRegistrationCredentials(alias, parts(0), parts(1))
        }
      }}

    null
  }

  // Unconditionally refresh activation code.
  private def refreshRegistration(alias: String): PreRegistrationCredentials = {
    val credentials = requestPreRegistrationCredentials(alias)
    prcStore.store(credentials)
    credentials
  }
}

/**
 * Each value's name is the literal string the check endpoint returns, which is what
 * credentialsAreAccepted passes to withName.
 */
object RegistrationStatus extends Enumeration {
  val ACTIVE = Value("true")
  val DEACTIVATED = Value("deactivated")
  val INVALID_KEY = Value("invalidKey")
  val NONE = Value("none")
}
