package com.quavenor.scala.collector

import java.io.{File, FileInputStream, InputStream, RandomAccessFile}
import java.util.Properties

import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.input.BoundedBufferInputStream
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.io.Source

class SshTailTest {

  @Test
  def remoteLinesArriveOnceThroughRestartsRotationsAndAWrongPassword() {
    // The sshd that .ci/sshd starts; without it this test fails.
    val envFile = new File("/tmp/collector-sshd/env")
    assertTrue("no sshd: run .ci/sshd first", envFile.exists)
    val env = new Properties
    env.load(new FileInputStream(envFile))
    System.setProperty("collector.sshtail.intputCheckFrequency", "1")
    val log = new File("logs/collector.log")
    val logStart = log.length
    val service = new RunningService()
    val home = tempDir("home")
    val dir = tempDir("remote")
    dir.setReadable(true, false)
    dir.setExecutable(true, false)
    def file(name: String) = new File(dir, name)
    def append(name: String, text: String) { FileUtils.writeStringToFile(file(name), text, true); file(name).setReadable(true, false) }
    def rotate(name: String, text: String) { file(name).renameTo(file(name + ".1")); append(name, text) }
    Seq("app" -> "one\ntwo\n", "key" -> "k1\n", "wrong" -> "w1\n").foreach { case (n, t) => append(n, t) }

    def blade(name: String, auth: String) = ("""{"name": "%s", "type": "SshFileTail", "hostName": "127.0.0.1", "port": "%s", "userName": "%s",
      "fileName": "%s", "multilineProcessingEnabled": "false", """ + auth + "}").format(name, env.get("port"), env.get("user"), file(name))
    val collector = register(service, home, "ssh",
      blade("app", """"authMethod": "password", "password": "%s"""".format(env.get("password"))),
      blade("key", """"authMethod": "key", "keyPath": "%s"""".format(env.get("keyPath"))),
      blade("wrong", """"authMethod": "password", "password": "not-the-password""""))

    def payloads(name: String) = service.lines("messages.log").filter(_.contains(" host=127.0.0.1 name=%s ".format(file(name))))
      .map(_.split(" payload=", 2)(1))
    def arrive(app: Seq[String], key: Seq[String]) = eventually(20000) { payloads("app") == app && payloads("key") == key }
    assertTrue(arrive(Seq("one", "two"), Seq("k1")))
    append("app", "three\n")
    assertTrue(arrive(Seq("one", "two", "three"), Seq("k1")))

    // A refused login is logged and tried again at each configuration from the service; the others go on.
    def logged = { val f = new RandomAccessFile(log, "r"); f.seek(logStart); val b = new Array[Byte]((f.length - logStart).toInt); f.readFully(b); f.close(); new String(b) }
    assertTrue(eventually(20000) { "as: '%s' with password failed.".format(env.get("user")).r.findAllIn(logged).size >= 2 })
    assertEquals(Seq(), payloads("wrong"))
    // each refused login closes its connection: only those of app and key stay open
    def connections = Seq("tcp", "tcp6").flatMap(f => Source.fromFile("/proc/net/" + f).getLines).map(_.trim.split("\\s+"))
      .count(f => f(2).endsWith(":%04X".format(env.get("port").toString.toInt)) && f(3) == "01")
    assertTrue(eventually(10000)(connections == 2))

    // A restart resumes each file from its saved linesRead, or from its start when its inode changed meanwhile.
    collector.bladeManager.changeState {
      append("app", "four\n")
      rotate("key", "k2\n")
      collector.bladeManager.localConfigure
    }
    assertTrue(arrive(Seq("one", "two", "three", "four"), Seq("k1", "k2")))

    // A file rotated while tailed is followed into its new inode.
    rotate("app", "five\n")
    assertTrue(arrive(Seq("one", "two", "three", "four", "five"), Seq("k1", "k2")))
  }

  @Test
  def theRemoteStreamEndsWhenItsInputEndsWhileTheReaderWaits() {
    // the end of input comes only after the reader has taken the last bytes and waits for more
    val in = new BoundedBufferInputStream(new InputStream {
      var sent = false
      def read() = throw new UnsupportedOperationException
      override def read(b: Array[Byte]) = if (!sent) { sent = true; b(0) = 'x'; 1 } else { Thread.sleep(500); -1 }
    }, 1024)
    assertEquals(('x'.toInt, -1), Await.result(Future((in.read(), in.read())), 5.seconds))
  }
}
