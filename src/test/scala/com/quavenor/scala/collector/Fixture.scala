package com.quavenor.scala.collector

import java.io.File
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import org.apache.commons.configuration.MapConfiguration
import org.apache.commons.io.FileUtils
import stubservice.{Service, ServiceStandIn}

import scala.collection.JavaConversions._
import scala.util.Try

/** Starts the service stand-in and collectors for the tests, as README and Collector.main do. */
object Fixture {
  val email = "user@example.com"
  val password = "secret"

  def tempDir(name: String): File = Files.createTempDirectory(name).toFile

  /** The service stand-in on 127.0.0.1 at port (0: a free one), with its state in dir. */
  class RunningService(val dir: File = tempDir("service"), port: Int = 0) {
    val service = new Service(dir, Map(email -> password))
    val server: HttpServer = ServiceStandIn.start(port, service)
    val url = "http://127.0.0.1:%d".format(server.getAddress.getPort)
    def stop() { server.stop(0) }
    /** POSTs to the stand-in, as a person does in the service (e.g. "/admin/deactivate?id=1"); the status. */
    def post(path: String, body: String = ""): Int = {
      val c = new java.net.URL(url + path).openConnection.asInstanceOf[java.net.HttpURLConnection]
      c.setDoOutput(true)
      c.getOutputStream.write(body.getBytes("UTF-8"))
      c.getResponseCode
    }
    /** The lines of one of the service's logs (messages.log, heartbeats.log, metrics.log). */
    def lines(log: String): Seq[String] = {
      val file = new File(dir, log)
      if (file.exists) FileUtils.readLines(file).toSeq else Seq()
    }
  }

  /** Bootstraps and inits a collector the way Collector.main does, with the given long options. */
  def startCollector(options: (String, String)*): Collector = {
    val cmdLine = new MapConfiguration(new java.util.HashMap[String, Object](options.toMap[String, Object]))
    val collector = Collector.bootstrap(cmdLine, configurationPulse = 1000)
    collector.init(cmdLine)
    collector
  }

  /** Writes home/sources.json with the given blades. */
  def sourcesFile(home: File, blades: String*): File = {
    val file = new File(home, "sources.json")
    FileUtils.writeStringToFile(file, blades.mkString("""{"blades": [""", ", ", "]}"))
    file
  }

  /** A collector registered with email, password and name, the blades as its sources. */
  def register(service: RunningService, home: File, name: String, blades: String*): Collector =
    startCollector("email" -> email, "password" -> password, "name" -> name, "sources" -> sourcesFile(home, blades: _*).getPath,
      "home" -> home.getPath, "url" -> service.url)

  /** How many of this JVM's open file descriptors point at the file, also once it is deleted. */
  def openFiles(file: File): Int = new File("/proc/self/fd").listFiles.count(fd =>
    Try(Files.readSymbolicLink(fd.toPath).toString).toOption.exists(_.startsWith(file.getCanonicalPath)))

  /** Waits up to timeoutMillis for the condition to hold. */
  def eventually(timeoutMillis: Long)(condition: => Boolean): Boolean = {
    val end = System.currentTimeMillis + timeoutMillis
    while (!condition) {
      if (System.currentTimeMillis > end) return false
      Thread.sleep(200)
    }
    true
  }
}
